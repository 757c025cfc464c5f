/*
 * Sets the synchronisation direction on one named synchroniser, or on every synchroniser when name
 * is absent. The direction is given as the exact name of a SyncDirectionEnum constant. The value
 * is parsed before any synchroniser is looked up or changed, so an unknown value fails without
 * side effects. The response is the named synchroniser's configuration, or the whole drive
 * configuration in the all-synchronisers case.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;
import com.selnelor.esync.SyncDirectionEnum;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class SetSyncDirection implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        if(obj.get("syncDirection") == null) {
            throw new CommandException("You must define a valid syncDirection element. This can be either TO_REPOSITORY, TO_REPOSITORY_DELETE_SOURCE, FROM_REPOSITORY, BI_DIRECTIONAL or NO_SYNC");
        }
        String sd = (String) obj.get("syncDirection");
        SyncDirectionEnum syncDirection = null;
        // valueOf is case-sensitive. "BI_DIRECTIONAL" parses, while "bi_directional" throws
        // IllegalArgumentException and is reported together with the accepted names.
        try {
            syncDirection = SyncDirectionEnum.valueOf(sd);
        } catch(Exception ex) {
            throw new CommandException("The syncDirection value [" + sd + "] is not valid. This should be either TO_REPOSITORY, TO_REPOSITORY_DELETE_SOURCE, FROM_REPOSITORY, BI_DIRECTIONAL or NO_SYNC");
        }

        String name = (String) obj.get("name");
        if(name == null) {
            for (ESync eSync : eDrive.getSynchronisers()) {
                eSync.setSyncDirection(syncDirection);
            }
            return eDrive.getConfiguration();
        } else {
            ESync eSync = CommandFactory.getSynchroniser(name);
            eSync.setSyncDirection(syncDirection);
            return eSync.getJSONSyncConfiguration();
        }
    }
}
