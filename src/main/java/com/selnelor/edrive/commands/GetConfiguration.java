package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

/**
 * Get the current Configurations.
 * 
 * @param name The unique name of the previously registered Synchronisation Configuration.
 * @return The current Synchronisation Configuration.
 * 
 */
class GetConfiguration implements Command {

	@Override
	public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
		String name = (String) obj.get("name");
		if (name == null) {
			return eDrive.getConfiguration();
		}
		else {
			ESync eSync = CommandFactory.getSynchroniser(name);
			return eSync.getJSONSyncConfiguration();
		}
	}

}
