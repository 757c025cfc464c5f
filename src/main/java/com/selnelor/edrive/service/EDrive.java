/*
 * Keeps one process-wide set of named synchronisers, each pairing a file-system path with a
 * repository path, and refuses any new one whose paths overlap a registered one. main reads system
 * properties, starts the optional command and multicast servers, and registers the synchroniser
 * definitions from a JSON file. It then runs the retry loop, which retries queued definitions
 * every retryQueueSeconds. A JVM shutdown hook stops the synchronisers and servers. The remaining
 * public methods answer repository queries through OpenCMIS: folder trees with write flags,
 * version history, thumbnails, and document content as Base64.
 */
package com.selnelor.edrive.service;

import com.selnelor.edrive.events.EDriveEvent;
import com.selnelor.edrive.exceptions.EDriveException;
import com.selnelor.edrive.exceptions.UnknownESyncException;
import com.selnelor.esync.ESync;
import com.selnelor.esync.SyncConfiguration;
import com.selnelor.esync.SyncDirectionEnum;
import com.selnelor.esync.exceptions.ShutdownException;
import com.selnelor.esync.exceptions.StartupException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.OperationContext;
import org.apache.chemistry.opencmis.client.api.Rendition;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.Ace;
import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParseException;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EDrive
{
	private static final Logger   logger  = LoggerFactory.getLogger( EDrive.class );

	/**
	 * Created eagerly when the class loads, so the constructor registers the shutdown hook and
	 * builds the retry thread exactly once; getEDrive and main both use this instance.
	 */
	private static EDrive eDrive = new EDrive();

	/**
	 * Both servers stay null until main attaches them, which is why close and processEDriveEvent
	 * test for null first.
	 */
	private EDriveMulticastServer   ms  = null;
	private EDriveCommandServer     cs  = null;
	/**
	 * Cached by getPassPhrase; null means not resolved yet, and once set it is handed to every
	 * synchroniser created afterwards.
	 */
	private String  passPhrase          = null;

	private ResourceBundle          rb  = null;
	/**
	 * Keyed by ESync name; addSynchroniser rejects a second entry with an existing name, so each
	 * name maps to one running synchroniser.
	 */
	private Map<String,ESync>       synchronisers = new HashMap<>();

	/**
	 * Holds raw JSON definitions, not ESync objects, so each retry builds a fresh ESync through
	 * the public addSynchroniser.
	 */
	private final List<JSONObject>  retryQueue  = new ArrayList<> ();
	private Thread                  retryQueueThread = null;
	/**
	 * Used as sleep milliseconds via 1000 * retryQueueSeconds in int arithmetic, e.g. 300 gives
	 * 300000 ms; the product only fits while the value stays at or below 2147483.
	 */
	private int                     retryQueueSeconds = 300;

	private EDrive()
	{
		// Runs close on the singleton when the JVM exits, including the System.exit(0) that
		// shutdown calls.
		Runtime.getRuntime().addShutdownHook ( new Thread ()
		{
			@Override
			public void run ()
			{
				eDrive.close();
			}
		} );

		// Sleeps before each pass, so the first retry comes a full retryQueueSeconds after startup
		// and not immediately.
		retryQueueThread = new Thread ( new Runnable ()
		{
			@Override
			public void run ()
			{
				while ( ! Thread.currentThread().isInterrupted() )
				{
					try
					{
						Thread.sleep ( 1000 * retryQueueSeconds );
					}
					catch ( InterruptedException ie )
					{
						// Restoring the interrupt flag makes the while condition false, so
						// continue ends the loop instead of processing the queue.
						Thread.currentThread().interrupt();
						continue;
					}

					// Iterates a copy because entries are removed from retryQueue inside the loop,
					// which would otherwise throw ConcurrentModificationException.
					List<JSONObject> tmpQueue = new ArrayList<JSONObject> ( retryQueue );
					for ( JSONObject sync : tmpQueue )
					{
						if ( logger.isDebugEnabled() )
						{
							logger.debug ( "Trying to restart Synchroniser [{}].", sync.get ( "name" ) );
						}

						try
						{
							// A definition leaves the queue only after it registers; any failure
							// falls to the catch below, because the public addSynchroniser wraps
							// registration errors in EDriveException.
							addSynchroniser ( sync );
							retryQueue.remove ( sync );
						}
						catch ( Exception se )
						{
							// The ser file name comes from the definition's file-system root,
							// repository root and name; together with the id it lets ESync decide
							// whether this definition has ever started before.
							String serFileName = ESync.getSerFileName ( Paths.get ( ( String ) sync.get ( "fileSystemRoot" ) ), Paths.get ( ( String ) sync.get ( "repositoryRoot" ) ), ( String ) sync.get ( "name" ) );

							if ( ESync.testIfNewSynchroniser ( ( String ) sync.get ( "id" ), serFileName, ( String ) sync.get ( "name" ) ) )
							{
								logger.error ( "This is a newly defined Synchroniser [{}] that probably has typos in the URL, " +
										"Paths or userName password properties. Please recheck all the values you entered.",
										sync.get ( "name" ) );

								// A definition that never started before is dropped for good, so a
								// mistyped one is not retried forever.
								retryQueue.remove ( sync );
							}
							else
							{
								// Definitions that did start before stay queued and are tried
								// again on the next pass.
								logger.error ( se.getLocalizedMessage() +
										" EDrive will try to re-start Synchroniser [{}] in {} seconds.",
										sync.get ( "name" ), retryQueueSeconds );
							}
						}
					}
				}
			}
		} );

		// getBundle throws MissingResourceException when no EDrive bundle exists; because this
		// runs during static initialisation, the class would then fail to load.
		rb = ResourceBundle.getBundle ( "EDrive", Locale.getDefault() );
	}

	public String getResourceString ( String key )
	{
		// Throws MissingResourceException for a key the bundle lacks.
		return rb.getString ( key );
	}

	/**
	 * Checks run before startup, so a rejected synchroniser is never started. Path.startsWith
	 * compares whole name elements: /data and /data/a overlap, but /data/a and /data/ab do not.
	 */
	private void addSynchroniser ( ESync es ) throws InvalidNameException
	{
		if ( synchronisers.containsKey ( es.getName() ) )
		{
			throw new InvalidNameException ( "A Synchroniser with this name [" + es.getName() +"] already exists." );
		}

		for ( ESync s : synchronisers.values() )
		{
			Path fsPath = s.getFileSystemSyncPath();
			Path rPath  = s.getRepositorySyncPath();
			// Tested in both directions, so a new root nested inside an existing one and an
			// existing root nested inside the new one are both rejected.
			if ( es.getFileSystemSyncPath().startsWith ( fsPath ) || fsPath.startsWith ( es.getFileSystemSyncPath() ) )
			{
				String msg = "Invalid Synchroniser configuration. " +
						"The FileSystem Path for Synchroniser ["+ es.getSyncConfiguration().getName() +"] " +
						"overlaps with the FileSystem Path " +
						"for existing Synchroniser [" + s.getSyncConfiguration().getName() + "].";
				// EDriveException is unchecked here, since the method declares only
				// InvalidNameException.
				throw new EDriveException ( msg );
			}

			if ( es.getRepositorySyncPath().startsWith ( rPath ) || rPath.startsWith ( es.getRepositorySyncPath() ) )
			{
				String msg = "Invalid Synchroniser configuration. " +
						"The Repository Path for Synchroniser ["+ es.getName() +"] " +
						"overlaps with the Repository Path " +
						"for existing Synchroniser [" + s.getName() + "].";
				throw new EDriveException ( msg );
			}
		}

		try
		{
			// The entry is added only after startup returns, so a synchroniser whose startup
			// throws is never registered or shut down by close.
			startup ( es );
			synchronisers.put ( es.getName(), es );
		}
		catch ( ShutdownException se )
		{
			// On ShutdownException the synchroniser is logged and left unregistered, and the
			// caller receives no exception.
			logger.error ( "{}", se.getLocalizedMessage() );
		}
	}

	public static EDrive getEDrive()
	{
		return eDrive;
	}

	public Collection<ESync> getSynchronisers()
	{
		// Returns the map's live values view, so later adds and removes show through to the
		// caller.
		return synchronisers.values();
	}

	public ESync getSynchroniser ( String name )
	{
		// Returns null for an unknown name, unlike removeSynchroniser and the getters below, which
		// throw UnknownESyncException.
		return synchronisers.get ( name );
	}

	private void removeSynchroniser ( ESync es )
	{
		// Stops the synchronisers before removing them, so a failing shutdown leaves them
		// registered.
		shutdown ( es );
		synchronisers.remove ( es.getName() );
	}

	public void removeSynchroniser ( String name )
	{
		ESync es = synchronisers.get ( name );

		if ( es == null )
		{
			throw new UnknownESyncException ( name );
		}
		else
		{
			removeSynchroniser ( es );
		}
	}

	public void shutdown()
	{
		// System.exit runs the shutdown hook, which does the actual cleanup in close.
		System.exit ( 0 );
	}

	/**
	 * Order: synchronisers first, then command server, multicast server, and finally the retry
	 * thread's interrupt flag.
	 */
	private void close()
	{
		logger.warn ( "Terminating...");

		for ( ESync s : synchronisers.values() )
		{
			shutdown ( s );
		}

		if ( cs != null )
		{
			cs.shutdown();
		}
		if ( ms != null )
		{
			ms.shutdown();
		}
		retryQueueThread.interrupt();

		logger.warn ( "Terminated...");
	}

	private void shutdown ( ESync es )
	{
		es.shutdown();
	}

	private void startup ( ESync es )
	{
		es.startup();
	}

	/**
	 * This getter and the two that follow share one pattern: look up by name and throw
	 * UnknownESyncException when absent.
	 */
	public long getInboundSyncSeconds ( String name )
	{
		ESync es = synchronisers.get ( name );
		if ( es == null )
		{
			throw new UnknownESyncException ( name );
		}
		else
		{
			return es.getSyncConfiguration().getInboundSyncSeconds();
		}
	}

	public long getOutboundSyncSeconds ( String name )
	{
		ESync es = synchronisers.get ( name );
		if ( es == null )
		{
			throw new UnknownESyncException ( name );
		}
		else
		{
			return es.getSyncConfiguration().getOutboundSyncSeconds();
		}
	}

	public SyncDirectionEnum getSyncDirection ( String name )
	{
		ESync es = synchronisers.get ( name );
		if ( es == null )
		{
			throw new UnknownESyncException ( name );
		}
		else
		{
			return es.getSyncConfiguration().getSyncDirection();
		}
	}

	public void saveSyncConfig()
	{
		// Saves to the file named by edrive.config.file when set, the same property main uses to
		// load; otherwise eDrive.json in the home directory.
		String defaultLocation = System.getProperty ( "user.home" ) + File.separator + "eDrive.json";
		// Closed also when writing fails.
		try ( FileWriter file = new FileWriter ( System.getProperty ( "edrive.config.file", defaultLocation ) ) )
		{
			// Writes getConfiguration, so only registered synchronisers are saved; definitions
			// still in retryQueue are not.
			file.write ( getConfiguration().toJSONString() );
			file.flush();
			file.close();
		}
		catch ( IOException e )
		{
			logger.error ( e.getLocalizedMessage(), e );
		}
	}

	/**
	 * Returns null when the file is missing, shorter than 8 bytes or unreadable. Content is
	 * decoded with the platform charset and not trimmed, so a trailing newline becomes part of the
	 * phrase.
	 */
	private String getPassphraseFromFile ( String loc )
	{
		String passPhrase = null;
		Path ppf = Paths.get ( loc );
		try
		{
			if ( Files.exists ( ppf ) )
			{
				// The limit counts bytes, not characters: a 7-byte file throws here, the catch
				// below logs it, and null is returned.
				if ( Files.size ( ppf ) < 8 )
				{
					throw new IOException ( "Pass phase must be 8 or more characters" );
				}
				byte[] passBytes = Files.readAllBytes ( ppf );
				passPhrase = new String ( passBytes );
			}
		}
		catch ( IOException ioe )
		{
			logger.error ( "Error processing pass phrase file [{}].", ppf, ioe );
		}

		return passPhrase;
	}

	/**
	 * Parse errors and a missing file are logged and swallowed. Each entry goes through the public
	 * addSynchroniser. A StartupException reaching this loop queues the entry for retry, while any
	 * other runtime exception leaves the method and skips the remaining entries.
	 */
	private void loadSyncConfig ( String configFile ) throws FileNotFoundException, InvalidNameException
	{
		JSONParser parser = new JSONParser();
		try ( FileReader reader = new FileReader ( configFile ) )
		{
			JSONObject jsonObject = ( JSONObject ) parser.parse ( reader );

			// A file without the edrive key yields null here, and iterating it throws
			// NullPointerException out of this method.
			JSONArray syncs = ( JSONArray ) jsonObject.get ( "edrive" );

			for ( Object obj : syncs )
			{
				JSONObject sync = ( JSONObject ) obj;

				try
				{
					addSynchroniser ( sync );
				}
				catch ( StartupException se )
				{
					logger.error ( se.getLocalizedMessage() +
							" If your connection is correct but the Repository is currently unavailable, " +
							"EDrive will try to re-start Synchroniser [{}] in {} seconds.",
							sync.get ( "name" ),
							retryQueueSeconds );
					// The logged delay and the retry period both read retryQueueSeconds, which
					// main sets before calling this method.
					addESyncToRetryQueue ( sync );
				}
			}
		}
		catch ( FileNotFoundException e )
		{
			logger.error ( e.getLocalizedMessage(), e );
		}
		catch ( IOException e )
		{
			logger.error ( e.getLocalizedMessage(), e );
		}
		catch ( JSONParseException e )
		{
			logger.error ( e.getLocalizedMessage(), e );
		}
	}

	/**
	 * Does not check for duplicates; a definition added twice is retried twice per pass.
	 */
	private void addESyncToRetryQueue ( JSONObject sync )
	{
		retryQueue.add ( sync );
	}

	/**
	 * Resolved once and cached for every synchroniser. The order is the file named by
	 * edrive.passphrase.file, then eDrive.pass in the home directory, then a random fallback.
	 */
	private String getPassPhrase()
	{
		if ( passPhrase == null )
		{
			String defaultPassPhraseLocation = System.getProperty ( "user.home" ) + File.separator + "eDrive.pass";

			String passPhraseFile = System.getProperty ( "edrive.passphrase.file", defaultPassPhraseLocation );
			if ( passPhraseFile != null )
			{
				passPhrase = getPassphraseFromFile ( passPhraseFile );

				if ( passPhrase == null )
				{
					logger.error ( "You defined [edrive.passphrase.file] but "
							+ "the file [{}] does not exist.", passPhraseFile );
				}
			}

			if ( passPhrase == null )
			{
				logger.warn ( "Using a new random passPhrase as one could not be determined." );
				// The fallback is random, and is kept in the file when none was there, so the next
				// start reads it; a file that is too short is left as it is.
				byte[] random = new byte[24];
				// 24 random bytes encode to exactly 32 Base64 characters with no padding, well
				// above the 8-byte minimum that getPassphraseFromFile checks on the next start.
				new SecureRandom().nextBytes ( random );
				passPhrase = Base64.encodeBase64String ( random );
				try
				{
					Files.write ( Paths.get ( passPhraseFile ), passPhrase.getBytes(), StandardOpenOption.CREATE_NEW );
				}
				catch ( IOException ioe )
				{
					logger.error ( "Unable to keep the pass phrase in [{}].", passPhraseFile, ioe );
				}
			}
		}
		return passPhrase;
	}

	/**
	 * Builds the ESync and applies its path entries before the try, so exceptions from
	 * construction or setSyncPath propagate unwrapped, while registration failures come back as
	 * EDriveException.
	 */
	public ESync addSynchroniser ( JSONObject sync )
	{
		ESync eSync = new ESync ( new SyncConfiguration ( sync ), getPassPhrase() );
		JSONArray ja = ( JSONArray ) sync.get ( "paths" );

		for ( Object pobj : ja )
		{
			JSONObject jo = ( JSONObject ) pobj;
			// Each entry needs a String path and a Boolean syncing value; a missing paths array
			// makes the loop throw NullPointerException.
			eSync.setSyncPath ( Paths.get ( ( String ) jo.get ( "path" ) ), ( Boolean ) jo.get ( "syncing" ) );
		}

		try
		{
			addSynchroniser ( eSync );

			return eSync;
		}
		catch ( Exception e )
		{
			throw new EDriveException ( e );
		}
	}

	public JSONObject getConfiguration()
	{
		JSONObject config = new JSONObject();
		JSONArray ja = new JSONArray();

		for ( ESync es : synchronisers.values() )
		{
			ja.add ( es.getJSONSyncConfiguration() );
		}

		// The synchroniser list is stored under "edrive", the key loadSyncConfig reads.
		config.put ( "edrive", ja );

		return config;
	}

	/**
	 * Opens a new session for each call. A startFrom that fails to resolve or is not a Folder
	 * falls back to the root folder. Any other error is logged, and an empty array is returned.
	 */
	public JSONArray getAvailableFolders ( Repository repo, Path startFrom )
	{
		JSONArray availableFolders = new JSONArray();

		try
		{
			Session repoSession = repo.createSession();
			Object o = null;

			if ( startFrom != null )
			{
				try
				{
					o = repoSession.getObjectByPath ( ESync.getPathAsString ( startFrom ) );
					if ( ! ( o instanceof Folder ) )
					{
						// Throwing here just routes non-folder objects into the catch below, which
						// clears o so the root is used.
						throw new Exception();
					}
				}
				catch ( Exception e )
				{
					o = null;
				}
			}

			if ( o == null )
			{
				o = repoSession.getRootFolder();
			}
			// The array holds a single object mapping every folder path under the start folder,
			// including the start folder itself, to its write flag.
			availableFolders.add ( getAvailableFolders ( repoSession, ( Folder ) o ) );
		}
		catch ( Exception e )
		{
			logger.error ( "Exception while getting Repository Folders", e );
		}

		return availableFolders;
	}

	/**
	 * Recurses depth first and merges child maps into one; keys are full repository paths, so
	 * entries from different branches never collide.
	 */
	private JSONObject getAvailableFolders ( Session session, Folder current )
	{
		JSONObject folders = new JSONObject();

		ItemIterable<CmisObject> it = current.getChildren();
		for ( CmisObject obj : it )
		{
			if ( obj instanceof Folder )
			{
				JSONObject tmp = getAvailableFolders ( session, ( Folder ) obj );
				for ( String key : tmp.keySet() )
				{
					folders.put ( key, tmp.get ( key ) );
				}
			}
		}

		// Stays true when the repository returns no ACL. With an ACL it becomes true only if some
		// ACE, whatever its principal, lists cmis:write: ACEs [cmis:read] give false, [cmis:read]
		// and [cmis:write] give true.
		Boolean write = true;

		try
		{
			// The true argument asks for basic permissions only, so entries appear as cmis:read,
			// cmis:write or cmis:all rather than repository-specific names.
			Acl acl = session.getAcl ( current, true );
			if ( acl != null )
			{
				write = false;

				List<Ace> aces = acl.getAces();
				for ( Ace ace : aces )
				{
					if ( ace.getPermissions().contains ( "cmis:write" ) )
					{
						write = true;
						break;
					}
				}
			}
		}
		catch ( CmisPermissionDeniedException cpde )
		{
			write = false;
		}

		// Added after the children, so the current folder's own flag always takes this key.
		folders.put ( current.getPath(), write );
		return folders;
	}

	public JSONObject getConfigurationDefaults()
	{
		SyncConfiguration sc = SyncConfiguration.getDefaults();

		JSONObject config = new JSONObject();
		Base64 base64 = new Base64();
		JSONArray ignores = new JSONArray();
		for ( Pattern pattern : sc.getIgnorePatterns() )
		{
			JSONObject ignore = new JSONObject();
			// Each pattern is sent as Base64 of its platform-charset bytes, e.g. the pattern abc
			// becomes YWJj, so regex characters survive JSON unchanged.
			ignore.put ( "base64", new String ( base64.encode ( pattern.pattern().getBytes() ) ) );
			ignores.add ( ignore );
		}

		// The ignorePatterns key is omitted entirely when there are no default patterns, not sent
		// as an empty array.
		if ( ! ignores.isEmpty() )
		{
			config.put ( "ignorePatterns", ignores );
		}

		config.put ( "inboundSyncSeconds", sc.getInboundSyncSeconds() );
		config.put ( "outboundSyncSeconds", sc.getOutboundSyncSeconds() );
		config.put ( "deleteEnabled", sc.isRepositoryDeleteEnabled() );
		config.put ( "unfilingEnabled", sc.isUnfilingEnabled() );
		config.put ( "syncDirection", sc.getSyncDirection().toString() );

		return config;
	}

	public void processEDriveEvent ( EDriveEvent event )
	{
		// Events are dropped when no multicast server is attached.
		if ( ms != null )
		{
			ms.addEvent ( event );
		}
	}

	private EDriveMulticastServer addMulticastServer ( EDriveMulticastServer ms )
	{
		this.ms = ms;

		return ms;
	}

	private EDriveCommandServer addCommandServer ( EDriveCommandServer cs )
	{
		this.cs = cs;

		return cs;
	}

	/**
	 * Passes the same object to every registered synchroniser and collects their answers under
	 * eSync, in the map's unspecified iteration order; setConfiguration below works the same way.
	 */
	public JSONObject updateConfiguration ( JSONObject obj )
	{
		JSONArray syncs = new JSONArray();

		for ( ESync eSync : synchronisers.values() )
		{
			syncs.add ( eSync.updateConfiguration ( obj ) );
		}

		JSONObject result = new JSONObject();
		result.put ( "eSync", syncs );

		return result;
	}

	public JSONObject setConfiguration ( JSONObject obj )
	{
		JSONArray syncs = new JSONArray();

		for ( ESync eSync : synchronisers.values() )
		{
			syncs.add ( eSync.setConfiguration ( obj ) );
		}

		JSONObject result = new JSONObject();
		result.put ( "eSync", syncs );

		return result;
	}

	public JSONObject getVersionHistory ( ESync eSync, Path path )
	{
		JSONObject result = new JSONObject();
		Path rPath = null;
		Path fPath = null;

		// An absolute path is mapped against the file-system root first, then the repository root.
		// Example: roots /home/u/sync and /Sites/x map /home/u/sync/a/b.txt to /Sites/x/a/b.txt. A
		// relative path such as a/b.txt is resolved against both roots.
		if ( path.isAbsolute() )
		{
			if ( path.startsWith ( eSync.getFileSystemSyncPath() ) )
			{
				rPath = eSync.getRepositorySyncPath().resolve ( eSync.getFileSystemSyncPath().relativize ( path ) );
				fPath = path;
			}
			else if ( path.startsWith ( eSync.getRepositorySyncPath() ) )
			{
				rPath = path;
				fPath = eSync.getFileSystemSyncPath().resolve ( eSync.getRepositorySyncPath().relativize ( path ) );
			}
			else
			{
				throw new EDriveException ( "The Path [" + path + "] Cannot be found." );
			}
		}
		else
		{
			rPath = eSync.getRepositorySyncPath().resolve ( path );
			fPath = eSync.getFileSystemSyncPath().resolve ( path );
		}

		// Uses the inbound processor's session; OpenCMIS throws CmisObjectNotFoundException when
		// nothing exists at the path.
		CmisObject obj = eSync.getInboundProcessor().getSession().getObjectByPath ( ESync.getPathAsString ( rPath ) );

		JSONArray ja = new JSONArray();


		SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy-MM-dd HH:mm:ss z" );

		if ( obj instanceof Document )
		{
			Document doc = ( Document ) obj;
			// A versionable document yields one entry per version from getAllVersions; otherwise a
			// single entry with only the basic fields is returned.
			if ( ( ( DocumentType ) doc.getType() ).isVersionable() )
			{
				List<Document> versions = doc.getAllVersions();
				for ( Document version : versions )
				{
					JSONObject ver = new JSONObject();

					ver.put ( "id",                         version.getId() );
					ver.put ( "name",                       version.getName() );
					ver.put ( "versionLabel",               version.getVersionLabel() );
					ver.put ( "versionSeriesId",            version.getVersionSeriesId() );
					ver.put ( "checkedOutBy",               version.getVersionSeriesCheckedOutBy() );
					ver.put ( "checkedOutId",               version.getVersionSeriesCheckedOutId() );

					ver.put ( "majorVersion",               version.isMajorVersion() );
					ver.put ( "latestVersion",              version.isLatestVersion() );
					ver.put ( "latestMajorVersion",         version.isLatestMajorVersion() );
					ver.put ( "checkinComment",             version.getCheckinComment() );
					ver.put ( "contentLength",              version.getContentStreamLength() );
					ver.put ( "contentStreamFileName",      version.getContentStreamFileName() );

					Calendar cal = version.getLastModificationDate();
					ver.put ( "lastModificationDate",       sdf.format ( cal.getTime() ) );
					ver.put ( "lastModifiedBy",             version.getLastModifiedBy() );
					ver.put ( "mimeType",                   version.getContentStreamMimeType() );
					ver.put ( "type",                       version.getType().getId() );

					ja.add ( ver );
				}
			}
			else
			{
				JSONObject ver = new JSONObject();
				ver.put ( "id",                         doc.getId() );
				ver.put ( "name",                       doc.getName() );
				ver.put ( "contentLength",              doc.getContentStreamLength() );

				Calendar cal = doc.getLastModificationDate();
				ver.put ( "lastModificationDate",       sdf.format ( cal.getTime() ) );
				ver.put ( "lastModifiedBy",             doc.getLastModifiedBy() );
				ver.put ( "mimeType",                   doc.getContentStreamMimeType() );
				ver.put ( "type",                       doc.getType().getId() );

				ja.add ( ver );
			}
		}
		else if ( obj instanceof Folder )
		{
			Folder folder = ( Folder ) obj;

			JSONObject ver = new JSONObject();
			ver.put ( "id",                         folder.getId() );
			ver.put ( "type",                       folder.getType().getId() );
			ver.put ( "name",                       folder.getName() );

			Calendar cal = obj.getLastModificationDate();
			ver.put ( "lastModificationDate",       sdf.format ( cal.getTime() ) );
			ver.put ( "lastModifiedBy",             folder.getLastModifiedBy() );

			ja.add ( ver );
		}
		else
		{
			throw new EDriveException ( "The Path [" + path + "] does not point to a Folder or Document." );
		}

		result.put ( "repositoryPath",  ESync.getPathAsString  ( rPath ) );
		result.put ( "fileSystemPath",  fPath.toString() );
		result.put ( "synchroniserName", eSync.getName() );
		result.put ( "synchroniserId", eSync.getSyncConfiguration().getId() );
		result.put ( "versions",        ja );

		return result;
	}

	public JSONObject getThumbNails ( ESync eSync, Path path )
	{
		JSONObject result = new JSONObject();
		Path rPath = null;
		Path fPath = null;

		if ( path.isAbsolute() )
		{
			if ( path.startsWith ( eSync.getFileSystemSyncPath() ) )
			{
				rPath = eSync.getRepositorySyncPath().resolve ( eSync.getFileSystemSyncPath().relativize ( path ) );
				fPath = path;
			}
			else if ( path.startsWith ( eSync.getRepositorySyncPath() ) )
			{
				rPath = path;
				fPath = eSync.getFileSystemSyncPath().resolve ( eSync.getRepositorySyncPath().relativize ( path ) );
			}
			else
			{
				throw new EDriveException ( "The Path [" + path + "] Cannot be found." );
			}
		}
		else
		{
			rPath = eSync.getRepositorySyncPath().resolve ( path );
			fPath = eSync.getFileSystemSyncPath().resolve ( path );
		}

		// The context limits the fetch to thumbnail renditions plus allowable actions, skipping
		// ACLs, policies and relationships; caching lets repeated requests for the same path reuse
		// the object.
		OperationContext docOpCtx = eSync.getInboundProcessor().getSession().createOperationContext();

		docOpCtx.setIncludeAcls ( false );
		docOpCtx.setIncludeAllowableActions ( true );
		docOpCtx.setIncludePolicies ( false );
		docOpCtx.setIncludeRelationships ( IncludeRelationships.NONE );
		docOpCtx.setRenditionFilterString ( "cmis:thumbnail" );
		docOpCtx.setIncludePathSegments ( false );
		docOpCtx.setOrderBy ( null );
		docOpCtx.setCacheEnabled ( true );

		CmisObject obj = eSync.getInboundProcessor().getSession().getObjectByPath ( ESync.getPathAsString ( rPath ), docOpCtx );

		JSONArray ja = new JSONArray();

		List<Rendition> renditions = obj.getRenditions();

		// A path with no thumbnail renditions throws instead of returning an empty list.
		if ( renditions == null || renditions.isEmpty() )
		{
			throw new EDriveException ( "There are no Thumb Nails available for [" + ESync.getPathAsString ( rPath ) + "]" );
		}

		for ( Rendition r : renditions )
		{
			JSONObject jo = new JSONObject();

			jo.put ( "height",      r.getHeight() );
			jo.put ( "width",       r.getWidth() );
			jo.put ( "title",       r.getTitle() );
			jo.put ( "length",      r.getLength() );
			jo.put ( "mimeType",    r.getMimeType() );
			jo.put ( "id",          r.getRenditionDocumentId() );

			ja.add ( jo );
		}

		result.put ( "repositoryPath",  ESync.getPathAsString  ( rPath ) );
		result.put ( "fileSystemPath",  fPath.toString() );
		result.put ( "thumbNails",      ja );

		return result;
	}

	/**
	 * Loads the whole content into memory before encoding; Base64 grows it to 4 * ceil(n / 3)
	 * bytes, so 1024 bytes become 1368. Every failure, including the non-Document check, reaches
	 * the caller wrapped in EDriveException.
	 */
	public JSONObject getDocument ( ESync eSync, String documentId )
	{
		JSONObject result = new JSONObject();
		try
		{
			CmisObject obj = eSync.getInboundProcessor().getSession().getObject ( documentId );
			if ( ! ( obj instanceof Document ) )
			{
				throw new EDriveException ( "The requested id [" + documentId + "] does not point to a Document." );
			}

			Document doc = ( Document ) obj;

			ContentStream cs = doc.getContentStream();

			result.put ( "name",            cs.getFileName() );
			result.put ( "mimeType",        cs.getMimeType() );
			result.put ( "id",              documentId );
			result.put ( "contentLength",   cs.getLength() );

            ByteArrayOutputStream out = new ByteArrayOutputStream ();
            byte[] buffer = new byte[1024];
            int length = 0;

            InputStream is = cs.getStream();

            try
            {
                while ((length = is.read(buffer)) != -1)
                {
                    out.write(buffer, 0, length);
                }
            }
			finally
            {
                // Closing in finally releases the stream even when a read fails; an exception from
                // close replaces any exception from the read loop.
                try
                {
                    is.close();
                }
                catch ( Exception e )
                {
                    throw new EDriveException ( e );
                }
            }

            result.put ( "dataBase64", Base64.encodeBase64String ( out.toByteArray() ) );
		}
		catch ( Exception e )
		{
			throw new EDriveException ( e );
		}

		return result;
	}

	/**
	 * Non-numeric port or retry properties throw NumberFormatException out of main. A server that
	 * fails to start is only logged, and startup continues without it.
	 */
	public static void main ( String[] args ) throws Exception
	{
		int port = Integer.parseInt ( System.getProperty ( "edrive.server.port", "0" ) );

		try
		{
			eDrive.addCommandServer ( new EDriveCommandServer ( port ) );
		}
		catch ( Exception e )
		{
			logger.error ( "Command Server NOT available..." );
		}

		// Set before loadSyncConfig so its log messages and the retry loop both use the configured
		// period.
		eDrive.retryQueueSeconds = Integer.parseInt ( System.getProperty ( "edrive.retry.seconds", "300" ) );

		String multicastAddress = System.getProperty ( "edrive.multicast.ip" );
		if ( multicastAddress == null )
		{
			logger.error ( "You MUST define a Multicast IP Address to enable the Multicast Server. " +
					"It will not be available." );
		}
		else
		{
			int multicastPort = Integer.parseInt ( System.getProperty ( "edrive.multicast.port", "0" ) );

			try
			{
				eDrive.addMulticastServer ( new EDriveMulticastServer ( eDrive, multicastAddress, multicastPort ) );
			}
			catch ( Exception e )
			{
				logger.error ( "Multicast Server NOT available..." );
			}
		}

		// Without edrive.config.file this loads eDrive.json from the working directory.
		eDrive.loadSyncConfig ( System.getProperty ( "edrive.config.file", "eDrive.json" ) );
		// Runs the retry loop on the main thread
		eDrive.retryQueueThread.run();
	}
}
