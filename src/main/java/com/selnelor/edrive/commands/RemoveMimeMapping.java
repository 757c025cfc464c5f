/*
 * Removes document-type-to-MIME-type mappings from synchroniser configurations. A request may hold
 * a mimeMappings array of mapping objects, or may itself be one mapping with documentType and
 * mimeTypes keys. removeMimeMappings validates one such object and applies it. Without a name the
 * removal runs on every synchroniser and the drive configuration is returned; with a name only
 * that synchroniser changes, and its configuration is returned.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class RemoveMimeMapping implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        String name = (String) obj.get("name");
        if(name == null) {
            // The whole list is applied to each synchroniser in turn. An invalid entry throws
            // partway through, so synchronisers and entries already processed keep their changes.
            for (ESync eSync : eDrive.getSynchronisers()) {
                if(obj.get("mimeMappings") != null) {
                    JSONArray ja = (JSONArray)obj.get("mimeMappings");
                    for(Object o : ja) {
                        removeMimeMappings(eSync, (JSONObject) o);
                    }
                } else {
                    removeMimeMappings(eSync, obj);
                }
            }
            return eDrive.getConfiguration();
        } else {
            ESync eSync = CommandFactory.getSynchroniser(name);
            if(obj.get("mimeMappings") != null) {
                JSONArray ja = (JSONArray)obj.get("mimeMappings");
                for(Object o : ja) {
                    removeMimeMappings(eSync, (JSONObject) o);
                }
            } else {
                removeMimeMappings(eSync, obj);
            }
            return eSync.getJSONSyncConfiguration();
        }
    }

    /**
     * Both keys must be present. mimeTypes is passed on as one string and is not split here.
     */
    private void removeMimeMappings(ESync eSync, JSONObject obj) throws CommandException {
        if(obj.get("documentType") == null) {
            throw new CommandException("You must define a valid documentType element.");
        }
        String documentType = (String) obj.get("documentType");
        if(obj.get("mimeTypes") == null) {
            throw new CommandException("You must define a valid mimeTypes element.");
        }

        String mimeTypes = (String) obj.get("mimeTypes");
        eSync.getSyncConfiguration().removeMimeMappings(documentType, mimeTypes);
    }
}
