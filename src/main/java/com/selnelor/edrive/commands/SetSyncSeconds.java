/*
 * Changes the inbound interval, the outbound interval or both, in seconds, on one named
 * synchroniser or on all synchronisers when no name is given. It returns the named synchroniser's
 * configuration or the whole drive configuration.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class SetSyncSeconds implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        // -1 marks a value as not supplied. The request is rejected only when both values stay -1,
        // so sending -1 explicitly counts as absent.
        long inboundSeconds = -1;
        long outboundSeconds = -1;

        if(obj.get("outboundSyncSeconds") != null) {
            // Any JSON number is accepted. longValue truncates fractions, so 30.7 becomes 30.
            outboundSeconds = ((Number) obj.get("outboundSyncSeconds")).longValue();
        }
        if(obj.get("inboundSyncSeconds") != null) {
            inboundSeconds = ((Number) obj.get("inboundSyncSeconds")).longValue();
        }
        if(inboundSeconds == -1 && outboundSeconds == -1) {
            throw new CommandException("You must specify a property inboundSyncSeconds or outboundSyncSeconds or both");
        }

        String name = (String)obj.get("name");
        if(name == null) {
            for (ESync eSync : eDrive.getSynchronisers()) {
                // Only positive values are applied, so 0 or a negative other than -1 passes the
                // check above yet changes nothing. For example, inboundSyncSeconds 0 with no
                // outbound value is accepted but ignored.
                if(inboundSeconds > 0) {
                    eSync.getSyncConfiguration().setInboundSyncSeconds(inboundSeconds);
                }
                if(outboundSeconds > 0) {
                    eSync.getSyncConfiguration().setOutboundSyncSeconds(outboundSeconds);
                }
            }
            return eDrive.getConfiguration();
        } else {
            ESync eSync = CommandFactory.getSynchroniser(name);
            if(inboundSeconds > 0) {
                eSync.getSyncConfiguration().setInboundSyncSeconds(inboundSeconds);
            }
            if(outboundSeconds > 0) {
                eSync.getSyncConfiguration().setOutboundSyncSeconds(outboundSeconds);
            }
            return eSync.getJSONSyncConfiguration();
        }
    }
}
