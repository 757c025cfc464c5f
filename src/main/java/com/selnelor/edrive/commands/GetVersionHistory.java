package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

/**
 * @param name Get the session from the synchroniser of this name
 * @param path The path of the document on the file system to get the version history for
 * @return An array of version history
 * 
 */
class GetVersionHistory implements Command {

	@Override
	public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
		if (obj.get("name") == null) {
			throw new CommandException("You must define a valid name element.");
		}
		if (obj.get("path") == null) {
			throw new CommandException("You must define a valid path element.");
		}
		Path path = Paths.get((String) obj.get("path"));
		String name = (String) obj.get("name");
		ESync eSync = CommandFactory.getSynchroniser(name);
		return eDrive.getVersionHistory(eSync, path);
	}

}
