/*
 * Registers a new synchroniser, which EDrive builds from the whole request object, and returns its
 * JSON configuration. The request must carry a "name", which later commands use to find this
 * synchroniser.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class AddSynchroniser implements Command {

	public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
		String name = (String) obj.get("name");
		if (name == null) {
			throw new CommandException("You MUST have a name attribute to identify this Configuration by.");
		}
		ESync eSync = eDrive.addSynchroniser(obj);
		return eSync.getJSONSyncConfiguration();
	}
}
