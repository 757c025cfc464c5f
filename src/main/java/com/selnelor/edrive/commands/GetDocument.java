package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

/**
 * @param name Get the session from the synchroniser of this name
 * @param id The id of the document to extract the properties for.
 * @return The document properties as a JSONObject
 * 
 */
class GetDocument implements Command {

	public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
		String name = null;
		if (obj.get("name") == null) {
			throw new CommandException("You must define a valid name element.");
		}
		else {
			name = (String) obj.get("name");
		}
		String id = null;
		if (obj.get("id") == null) {
			throw new CommandException("You must define a valid document id element.");
		}
		else {
			id = (String) obj.get("id");
		}
		ESync eSync = CommandFactory.getSynchroniser(name);
		return eDrive.getDocument(eSync, id);
	}

}
