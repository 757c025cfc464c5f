/*
 * Deletes one named synchroniser from the drive and returns the updated drive configuration. The
 * request is rejected when name is absent or when getSynchroniser finds nothing under it.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class RemoveSynchroniser implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        String name = (String) obj.get("name");
        if(name == null) {
            throw new CommandException("You MUST have a name attribute to identify this Configuration by.");
        }

        // Checked first so an unknown name yields a CommandException naming it before
        // removeSynchroniser is ever called.
        if(eDrive.getSynchroniser(name) == null) {
            throw new CommandException("The Sychroniser identified by name [" + name + "] does not exist.");
        }

        eDrive.removeSynchroniser(name);

        return eDrive.getConfiguration();
    }
}
