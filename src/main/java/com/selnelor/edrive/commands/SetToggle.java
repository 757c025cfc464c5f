package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

/**
 * "set toggle" is the same job as "toggle".
 */
class SetToggle extends Toggle {
    @Override
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        return super.execute(eDrive, obj);
    }
}
