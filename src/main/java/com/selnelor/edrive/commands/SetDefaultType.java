/*
 * Sets the default document type, the default folder type or both on one named synchroniser's
 * configuration, then returns that synchroniser's configuration. A name is required.
 * defaultDocumentType and defaultFolderType are each applied only when present, so a request with
 * neither changes nothing but still succeeds.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class SetDefaultType implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        String name = (String) obj.get("name");
        if(name == null) {
            throw new CommandException("You MUST have a name attribute to identify the Configuration by.");
        }

        ESync eSync = CommandFactory.getSynchroniser(name);
        if(obj.get("defaultDocumentType") != null) {
            eSync.getSyncConfiguration().setDocumentType((String) obj.get("defaultDocumentType"));
        }
        if(obj.get("defaultFolderType") != null) {
            eSync.getSyncConfiguration().setFolderType((String) obj.get("defaultFolderType"));
        }
        return eSync.getJSONSyncConfiguration();
    }
}
