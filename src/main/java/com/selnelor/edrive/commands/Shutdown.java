/*
 * Calls shutdown on the drive and answers with an empty JSON object, ignoring the request
 * contents.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class Shutdown implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        eDrive.shutdown();
        return new JSONObject();
    }
}
