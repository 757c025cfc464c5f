/*
 * Passes the whole request object to setConfiguration, on the drive when no name is given and
 * otherwise on the named synchroniser. It returns whatever that call produces.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class SetConfiguration implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        String name = (String) obj.get("name");
        if(name == null) {
            return eDrive.setConfiguration(obj);
        } else {
            ESync eSync = CommandFactory.getSynchroniser(name);
            return eSync.setConfiguration(obj);
        }
    }
}
