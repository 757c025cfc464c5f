/*
 * Registers document-type to MIME-type mappings on one named synchroniser, or on every registered
 * synchroniser when no name is given. A "mimeMappings" array supplies several objects, each with a
 * documentType and mimeTypes. Without that array, the request object itself is treated as one
 * mapping. Returns the named synchroniser's configuration or the whole drive configuration.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class AddMimeMapping implements Command {

	public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
		String name = (String) obj.get("name");
		// If a mapping lacks a field, the loop stops at that point. Synchronisers already visited
		// keep the mappings added before the failure.
		if (name == null) {
			for (ESync eSync : eDrive.getSynchronisers()) {
				if (obj.get("mimeMappings") != null) {
					JSONArray ja = (JSONArray) obj.get("mimeMappings");
					for (Object o : ja) {
						addMimeMappings(eSync, (JSONObject) o);
					}
				}
				else {
					addMimeMappings(eSync, obj);
				}
			}
			return eDrive.getConfiguration();
		}
		else {
			ESync eSync = CommandFactory.getSynchroniser(name);
			if (obj.get("mimeMappings") != null) {
				JSONArray ja = (JSONArray) obj.get("mimeMappings");
				for (Object o : ja) {
					addMimeMappings(eSync, (JSONObject) o);
				}
			}
			else {
				addMimeMappings(eSync, obj);
			}
	
			return eSync.getJSONSyncConfiguration();
		}
		
	}

	/**
	 * Checks and applies one mapping. Both fields must be present. mimeTypes is passed on as a
	 * single String, so a value that is not a string fails with a ClassCastException.
	 */
	private void addMimeMappings(ESync eSync, JSONObject obj) throws CommandException {
		String documentType = null;
		if (obj.get("documentType") == null) {
			throw new CommandException("You must define a valid documentType element.");
		}
		else {
			documentType = (String) obj.get("documentType");
		}
		
		if (obj.get("mimeTypes") == null) {
			throw new CommandException("You must define a valid mimeTypes element.");
		}
		
		eSync.getSyncConfiguration().addMimeMappings(documentType, (String) obj.get("mimeTypes"));
		
	}

}
