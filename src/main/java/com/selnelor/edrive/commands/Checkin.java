/*
 * Checks in a checked-out document of a named synchroniser, taking the version level and the
 * check-in comment from the request. The path is mapped into the file-system tree and kept within
 * the file-system root, as for checkout. Returns the synchroniser's configuration, or throws if
 * the document is not checked out.
 */
package com.selnelor.edrive.commands;

import com.selnelor.edrive.service.EDrive;
import com.selnelor.esync.ESync;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;

class Checkin implements Command {

	@Override
	public JSONObject execute(EDrive eDrive, JSONObject obj) throws CommandException {
		
		if (obj.get("name") == null) {
			throw new CommandException("You must define a valid name element.");
		}
		String name = (String) obj.get("name");
		ESync eSync = CommandFactory.getSynchroniser(name);
		
		if (obj.get("path") == null) {
			throw new CommandException("You must define a valid path element. This can be an absolute path or a relative path from the fileSystemRoot element.");
		}
		// A relative path resolves under the file-system root. For example, an absolute request
		// /Sites/a/x.doc, with repository sync path /Sites/a, becomes x.doc under the file-system
		// root.
		Path dir = Paths.get((String) obj.get("path"));
		if (!dir.isAbsolute()) {
			dir = eSync.getFileSystemSyncPath().resolve(dir);
		}
		else {
			if (dir.startsWith(eSync.getRepositorySyncPath())) {
				dir = eSync.getFileSystemSyncPath().resolve(eSync.getRepositorySyncPath().relativize(dir));
			}
		}
		if (!dir.toAbsolutePath().normalize().startsWith(eSync.getFileSystemSyncPath().toAbsolutePath().normalize())) {
			throw new CommandException("Document [" + ESync.getPathAsString(dir) + "] is not within the fileSystemRoot.");
		}
		
		// Only the exact, case-sensitive value "MAJOR" gives a major version. Any other value,
		// including "major" or no value at all, leaves MINOR.
		VersioningState versioningState = VersioningState.MINOR;
		if (obj.get("version") != null) {
			if ("MAJOR".equals(obj.get("version"))) {
				versioningState = VersioningState.MAJOR;
			}
		}
		// The default comment names the repositoryUserName from the synchroniser's JSON
		// configuration. That value is read even when the request supplies its own comment.
		String comment = "eDrive - Version checked in by [" + eSync.getJSONSyncConfiguration().get("repositoryUserName") + "]";
		if (obj.get("comment") != null) {
			comment = (String) obj.get("comment");
		}
		
		// The check-out state is tested only after name, path and options are validated, so those
		// errors are reported first.
		if (eSync.isCheckedOut(dir)) {
			eSync.checkin(dir, versioningState, comment);
			return eSync.getJSONSyncConfiguration();
		}
		throw new CommandException("Document [" + ESync.getPathAsString(dir) + "] is not Checked Out.");
	}

}
