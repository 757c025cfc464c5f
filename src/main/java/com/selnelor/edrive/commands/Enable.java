package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

/**
 * Enable one or all Synchronisers.
 * 
 * @param name The unique name of the previously registered Synchronisation Configuration.
 * @return The new Synchronisation Configuration.
 * 
 */
class Enable implements Command {

	@Override
	public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
		String name = (String) obj.get("name");
		if (name == null) {
			for (ESync eSync : eDrive.getSynchronisers()) {
				eSync.enable();
			}
			return eDrive.getConfiguration();
		}
		else {
			ESync eSync = CommandFactory.getSynchroniser(name);
			eSync.enable();
			return eSync.getJSONSyncConfiguration();
		}
	}

}
