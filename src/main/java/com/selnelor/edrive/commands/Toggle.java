/*
 * Flips the sync state of one directory of a named synchroniser through toggleSync and returns
 * that synchroniser's configuration. The name is checked and the synchroniser looked up before
 * path is validated, so the lookup still runs when path is missing.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class Toggle implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        if(obj.get("name") == null) {
            throw new CommandException("You must define a valid name element.");
        }

        String name = (String) obj.get("name");
        ESync eSync = CommandFactory.getSynchroniser(name);

        if(obj.get("path") == null) {
            throw new CommandException("You must define a valid path element. This can be an absolute path or a relative path from the fileSystemRoot element.");
        }
        // Paths.get keeps a relative value relative. A string that is not a valid path throws
        // InvalidPathException here.
        Path dir = Paths.get((String)obj.get("path"));
        eSync.toggleSync(dir);

        return eSync.getJSONSyncConfiguration();
    }
}
