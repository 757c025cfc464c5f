/*
 * Contract for request handlers. CommandFactory calls execute reflectively, passing the EDrive
 * singleton and the parsed JSON parameters.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

public interface Command {
	
	public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException;

}
