package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

/**
 * Get the Default Synchronisation Configuration.
 * @return The Default Synchronisation Configuration.
 * 
 */
class GetDefaults implements Command {
	@Override
	public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
		return eDrive.getConfigurationDefaults();
	}
}
