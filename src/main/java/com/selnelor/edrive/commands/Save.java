/*
 * Persists the synchroniser configuration through saveSyncConfig, then returns the drive's current
 * configuration as JSON; the request body is ignored.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class Save implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        eDrive.saveSyncConfig();
        return eDrive.getConfiguration();
    }
}
