/*
 * Switches unfiling on or off for one named synchroniser through enableUnfiling and returns its
 * configuration. Both name and unfilingEnabled must be present before the synchroniser is looked
 * up.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class SetEnableUnfiling implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        if(obj.get("name") == null) {
            throw new CommandException("You must define a valid name element.");
        }
        if(obj.get("unfilingEnabled") == null) {
            throw new CommandException("You must define a valid unfilingEnabled element.  This is a boolean true or false.");
        }
        String name = (String) obj.get("name");
        ESync eSync = CommandFactory.getSynchroniser(name);
        // Only a JSON boolean decodes to Boolean. A string such as "true" makes this cast throw
        // ClassCastException.
        Boolean unfiling = (Boolean) obj.get("unfilingEnabled");
        eSync.enableUnfiling(unfiling);
        return eSync.getJSONSyncConfiguration();
    }
}
