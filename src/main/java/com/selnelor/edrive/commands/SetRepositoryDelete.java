/*
 * Turns repository deletion on or off for one named synchroniser through enableRepositoryDelete
 * and returns its configuration. Both name and repositoryDeleteEnabled must be present.
 * repositoryDeleteEnabled must be a JSON boolean, or the cast to Boolean fails.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class SetRepositoryDelete implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        if(obj.get("name") == null) {
            throw new CommandException("You must define a valid name element.");
        }
        if(obj.get("repositoryDeleteEnabled") == null) {
            throw new CommandException("You must define a valid repositoryDeleteEnabled element.  This is a boolean true or false.");
        }
        String name = (String) obj.get("name");
        ESync eSync = CommandFactory.getSynchroniser(name);
        Boolean deleteEnabled = (Boolean) obj.get("repositoryDeleteEnabled");
        eSync.enableRepositoryDelete(deleteEnabled);
        return eSync.getJSONSyncConfiguration();
    }
}
