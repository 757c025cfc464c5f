/*
 * Removes regular-expression ignore patterns, sent Base64-encoded, from synchroniser
 * configurations. The request carries either an ignorePatterns array of objects that each hold a
 * base64 key, or one top-level base64 value. A single value is wrapped into a one-element array so
 * both forms share one loop. Each entry is decoded with Commons Codec, compiled into a Pattern and
 * passed to removeIgnorePattern. With no name this runs on every synchroniser and the whole drive
 * configuration is returned; otherwise only the named synchroniser changes, and its own
 * configuration is returned.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.commons.codec.binary.Base64;

class RemoveIgnorePattern implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        JSONArray ignorePatterns = new JSONArray();
        // Any failure in this block is rethrown as a CommandException carrying only the message
        // text. This includes a ClassCastException when ignorePatterns is not a JSONArray or
        // base64 is not a string.
        try {
            if(obj.get("ignorePatterns") == null) {
                if(obj.get("base64") == null) {
                    throw new CommandException("You muse define either an Array of ignorePatterns or a single base64 element.");
                }
                String base64 = (String) obj.get("base64");
                JSONObject o = new JSONObject();
                o.put("base64", base64);
                ignorePatterns.add(o);
            } else {
                ignorePatterns = (JSONArray) obj.get("ignorePatterns");
            }
        } catch(Exception ex) {
            throw new CommandException(ex.getLocalizedMessage());
        }
        Base64 base64 = new Base64();

        String name = (String) obj.get("name");
        if(name == null) {
            for(Object ip : ignorePatterns) {
                JSONObject jo = (JSONObject) ip;
                // new String(byte[]) uses the platform default charset. An invalid regular
                // expression throws PatternSyntaxException from compile, which this method does
                // not catch.
                Pattern p = Pattern.compile(new String(base64.decode((String) jo.get("base64"))));

                for (ESync eSync : eDrive.getSynchronisers()) {
                    eSync.getSyncConfiguration().removeIgnorePattern(p);
                }
            }
            return eDrive.getConfiguration();
        } else {
            ESync eSync = CommandFactory.getSynchroniser(name);
            for(Object ip : ignorePatterns) {
                JSONObject jo = (JSONObject) ip;
                Pattern p = Pattern.compile(new String(base64.decode((String) jo.get("base64"))));
                eSync.getSyncConfiguration().removeIgnorePattern(p);
            }

            return eSync.getJSONSyncConfiguration();
        }
    }
}
