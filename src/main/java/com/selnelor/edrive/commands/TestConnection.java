/*
 * Checks that a CMIS repository endpoint can be reached with the given credentials, without
 * registering any synchroniser. Request keys are gathered into OpenCMIS session parameters and
 * merged over the defaults that ESync.getRepositoryWebServiceParameters builds from the URL. A new
 * SessionFactory then lists the repositories. Each one is reported with its id, vendor,
 * description, product name and version. When getFolders is true, each also gets the folders that
 * the drive's getAvailableFolders returns from an optional start folder.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class TestConnection implements Command {
    public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
        StringBuilder sb = new StringBuilder();
        String url = null;

        Map<String, String> params = new HashMap<String, String>();

        // Missing required keys are collected into one space-separated list so the error names all
        // of them at once. For example, missing user name and password gives [repositoryUserName
        // repositoryPassword]. space stays empty until the first name is appended, which avoids a
        // leading blank.
        String space = "";
        if(obj.get("repositoryUrl") == null) {
            sb.append(space).append("repositoryUrl");
            space = " ";
        } else {
            url = (String) obj.get("repositoryUrl");
        }

        if(obj.get("repositoryUserName") == null) {
            sb.append(space).append("repositoryUserName");
            space = " ";
        } else {
            params.put(SessionParameter.USER, (String) obj.get("repositoryUserName"));
        }

        if(obj.get("repositoryPassword") == null) {
            sb.append(space).append("repositoryPassword");
            space = " ";
        } else {
            params.put(SessionParameter.PASSWORD, (String) obj.get("repositoryPassword"));
        }

        if(sb.length() != 0) {
            throw new CommandException("Unable to test the connection. Missing required elements [" + sb.toString() + "]");
        }

        if(obj.get("repositoryId") != null) {
            params.put(SessionParameter.REPOSITORY_ID, (String) obj.get("repositoryId"));
        }
        Boolean getFolders = false;
        if(obj.get("getFolders") != null) {
            getFolders = (Boolean) obj.get("getFolders");
        }

        Path startFolder = null;
        if(obj.get("startFolder") != null) {
            startFolder = Paths.get((String) obj.get("startFolder"));
        }

        if(obj.get("proxyUserName") != null) {
            params.put(SessionParameter.PROXY_USER, (String) obj.get("proxyUserName"));
        }

        if(obj.get("proxyPassword") != null) {
            params.put(SessionParameter.PROXY_PASSWORD, (String) obj.get("proxyPassword"));
        }

        // putAll runs after the defaults are built, so request values for user, password,
        // repository id and proxy replace any default entries under the same keys.
        Map<String, String> parameters = ESync.getRepositoryWebServiceParameters(url);
        parameters.putAll(params);

        Boolean acceptAllCerts = false;
        if(obj.get("acceptAllCerts") != null) {
            acceptAllCerts = (Boolean) obj.get("acceptAllCerts");
        }

        if(acceptAllCerts) {
            //  This needs to be implemented
        }

        SessionFactory sessionFactory = SessionFactoryImpl.newInstance();
        List<Repository> repos = null;
        // Connection and authentication failures surface here. The URL is prefixed to the
        // library's message so the caller can see which endpoint failed.
        try {
            repos = sessionFactory.getRepositories(parameters);
        } catch(Exception ex) {
            throw new CommandException("Repository URL [" + url + "]. " + ex.getMessage());
        }

        JSONObject result = new JSONObject();
        JSONArray ja = new JSONArray();
        // getFolders defaults to false, so the per-repository folder lookup runs only on request.
        // startFolder stays null when it is not supplied and is passed on as null.
        for(Repository repo : repos) {
            JSONObject o = new JSONObject();
            o.put("id", repo.getId());
            o.put("vendor", repo.getVendorName());
            o.put("description", repo.getDescription());
            o.put("productName", repo.getProductName());
            o.put("productVersion", repo.getProductVersion());
            if(getFolders) {
                JSONArray af = eDrive.getAvailableFolders(repo, startFolder);
                o.put("folders", af);
            }
            ja.add(o);
        }
        result.put("repositories", ja);

        return result;
    }
}
