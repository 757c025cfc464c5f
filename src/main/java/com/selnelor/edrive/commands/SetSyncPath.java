/*
 * Marks a directory of one named synchroniser as synced or not by forwarding the path and the
 * syncing flag to setSyncPath. It returns that synchroniser's configuration. All three keys (name,
 * path and syncing) are checked before the synchroniser is looked up, so a missing key fails
 * without side effects.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class SetSyncPath implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        if(obj.get("name") == null) {
            throw new CommandException("You must define a valid name element.");
        }
        if(obj.get("path") == null) {
            throw new CommandException("You must define a valid path element. This can be an absolute path or a relative path from the fileSystemRoot element.");
        }
        if(obj.get("syncing") == null) {
            throw new CommandException("You must define a valid syncing element. This is a boolean true or false.");
        }

        String name = (String) obj.get("name");
        ESync eSync = CommandFactory.getSynchroniser(name);

        // Paths.get does not resolve the string against anything, so a relative value stays
        // relative when passed on. A string that is not a valid path throws InvalidPathException
        // here.
        Path dir = Paths.get((String)obj.get("path"));
        Boolean syncing = (Boolean) obj.get("syncing");
        eSync.setSyncPath(dir, syncing);

        return eSync.getJSONSyncConfiguration();
    }
}
