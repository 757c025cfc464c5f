/*
 * Stores proxy credentials on one named synchroniser, or on every synchroniser when no name is
 * given, and returns the matching configuration. Both proxyUserName and proxyPassword are
 * required. They are checked before any synchroniser is touched, so a missing one leaves all
 * settings unchanged.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class SetProxy implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        String name = (String) obj.get("name");
        if(obj.get("proxyUserName") == null) {
            throw new CommandException("You must define a valid proxyUserName element.");
        }
        String proxyUserName = (String) obj.get("proxyUserName");
        if(obj.get("proxyPassword") == null) {
            throw new CommandException("You must define a valid proxyPassword element.");
        }
        String proxyPassword = (String) obj.get("proxyPassword");
        // name is read first but is only acted on after both credentials pass validation.
        if(name == null) {
            for (ESync eSync : eDrive.getSynchronisers()) {
                eSync.setProxyDetails(proxyUserName, proxyPassword);
            }
            return eDrive.getConfiguration();
        } else {
            ESync eSync = CommandFactory.getSynchroniser(name);
            eSync.setProxyDetails(proxyUserName, proxyPassword);
            return eSync.getJSONSyncConfiguration();
        }
    }
}
