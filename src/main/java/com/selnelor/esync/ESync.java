/*
 * Keeps a local folder and a CMIS repository folder in step: one daemon thread ticks every second
 * and runs an outbound pass, an inbound pass or both, as the sync direction and each side's
 * interval allow. The processors are handed this synchroniser, and the public steps below each
 * handle one change and record what both sides then held. That record is a map keyed by the path
 * relative to fileSystemRoot; the change tests compare against it. The map is read from an
 * encrypted state file when the synchroniser is built, and written after each pass and at shutdown
 * whenever it changed.
 */
package com.selnelor.esync;

import com.selnelor.esync.exceptions.ShutdownException;
import com.selnelor.esync.exceptions.StartupException;
import com.selnelor.esync.filesystem.OutboundProcessor;
import com.selnelor.esync.repository.InboundProcessor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.SessionFactory;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.UnfileObject;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A synchroniser: keeps the folder fileSystemRoot on this machine in step with the folder
 * repositoryRoot of a CMIS repository.
 */
public class ESync
{
	private static final Logger logger = LoggerFactory.getLogger( ESync.class );

	/**
	 * What both sides held when a path was last in step.
	 */
	private static class Synced implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Local last-modified time in milliseconds, as File.lastModified gives it.
		 */
		long    modified;
		/**
		 * Local length in bytes; always 0 for a folder, see local().
		 */
		long    length;
		/**
		 * Repository object id and change token (or last-modification millis), as built by
		 * version().
		 */
		String  version;
	}

	private final SyncConfiguration     config;
	private final String                passPhrase;
	private final OutboundProcessor     outboundProcessor;
	/**
	 * Not final: setProxyDetails and configure replace it with one on a new session, and session()
	 * always reads through it.
	 */
	private InboundProcessor            inboundProcessor;
	/**
	 * Keys are paths relative to fileSystemRoot, with "" for the root itself; changed only through
	 * setSynced and forget.
	 */
	private final Map<String,Synced>    state;
	// Set by every change of the state; the first save after a start always writes.
	private boolean                     stateChanged    = true;

	/**
	 * Null until startup; shutdown uses that to tell a synchroniser that never started.
	 */
	private ScheduledExecutorService    scheduler;
	private boolean                     stopped         = false;
	/**
	 * Volatile because enable and disable run on other threads, while tick reads it on the
	 * scheduler thread.
	 */
	private volatile boolean            enabled         = true;
	/**
	 * Millis at the start of the last pass; 0 makes the first tick run each pass that the
	 * direction allows. Only the scheduler thread touches these two fields.
	 */
	private long                        lastInbound     = 0;
	private long                        lastOutbound    = 0;

	/**
	 * Throws StartupException when the repository or its root folder cannot be reached.
	 */
	public ESync ( SyncConfiguration config, String passPhrase )
	{
		// connect runs first, so an unreachable repository throws StartupException before anything
		// else is built; loadState runs last because it needs config, passPhrase and getName.
		this.config             = config;
		this.passPhrase         = passPhrase;
		this.inboundProcessor   = new InboundProcessor ( this, connect() );
		this.outboundProcessor  = new OutboundProcessor ( this );
		this.state              = loadState();
	}

	private Session connect()
	{
		// Starts from the WebServices binding parameters, then adds the credentials.
		Map<String,String> parameters = getRepositoryWebServiceParameters ( config.repositoryUrl );
		parameters.put ( SessionParameter.USER, config.repositoryUserName );
		parameters.put ( SessionParameter.PASSWORD, config.repositoryPassword );
		if ( config.repositoryId != null )
		{
			parameters.put ( SessionParameter.REPOSITORY_ID, config.repositoryId );
		}
		// Proxy credentials are sent only when a proxy user name is set.
		if ( config.proxyUserName != null )
		{
			parameters.put ( SessionParameter.PROXY_USER, config.proxyUserName );
			parameters.put ( SessionParameter.PROXY_PASSWORD, config.proxyPassword );
		}

		try
		{
			SessionFactory factory = SessionFactoryImpl.newInstance();
			// Without a repository id the first repository at the URL is used.
			Session session = config.repositoryId == null ? factory.getRepositories ( parameters ).get ( 0 ).createSession() : factory.createSession ( parameters );
			// With caching off, each lookup returns the repository's current object, so version()
			// compares against fresh change tokens.
			session.getDefaultContext().setCacheEnabled ( false );
			// getObjectByPath throws when the path is missing; the catch below turns that into the
			// StartupException.
			if ( ! ( session.getObjectByPath ( getPathAsString ( config.repositoryRoot ) ) instanceof Folder ) )
			{
				throw new StartupException ( "[" + config.repositoryRoot + "] is not a Folder." );
			}
			return session;
		}
		catch ( Exception e )
		{
			// Every failure is wrapped here, including the StartupException thrown above and the
			// IndexOutOfBoundsException from get(0) when the URL offers no repository.
			throw new StartupException ( "Synchroniser [" + config.name + "] cannot reach the Repository Root [" + config.repositoryRoot
					+ "] at [" + config.repositoryUrl + "]. " + e.getMessage(), e );
		}
	}

	public String getName()
	{
		return config.getName();
	}

	public SyncConfiguration getSyncConfiguration()
	{
		return config;
	}

	public Path getFileSystemSyncPath()
	{
		return config.fileSystemRoot;
	}

	public Path getRepositorySyncPath()
	{
		return config.repositoryRoot;
	}

	public InboundProcessor getInboundProcessor()
	{
		return inboundProcessor;
	}

	public OutboundProcessor getOutboundProcessor()
	{
		return outboundProcessor;
	}

	/**
	 * Each sync step goes through this, so after a reconnect the steps use the new session.
	 */
	private Session session()
	{
		return inboundProcessor.getSession();
	}

	public JSONObject getJSONSyncConfiguration()
	{
		// Uses the keys that SyncConfiguration's constructor and setSettings, and configure's
		// "paths", read, so the result can be passed back to setConfiguration.
		JSONObject o = new JSONObject();
		o.put ( "name",                 config.name );
		o.put ( "id",                   config.id );
		o.put ( "fileSystemRoot",       config.fileSystemRoot.toString() );
		o.put ( "repositoryRoot",       getPathAsString ( config.repositoryRoot ) );
		o.put ( "repositoryUrl",        config.repositoryUrl );
		o.put ( "repositoryUserName",   config.repositoryUserName );
		o.put ( "repositoryPassword",   config.repositoryPassword );
		o.put ( "repositoryId",         config.repositoryId );
		o.put ( "proxyUserName",        config.proxyUserName );
		o.put ( "proxyPassword",        config.proxyPassword );

		JSONArray paths = new JSONArray();
		for ( Map.Entry<Path,Boolean> folder : outboundProcessor.getFolders().entrySet() )
		{
			JSONObject path = new JSONObject();
			path.put ( "path",      folder.getKey().toString() );
			path.put ( "syncing",   folder.getValue() );
			paths.add ( path );
		}
		o.put ( "paths", paths );

		JSONArray ignores = new JSONArray();
		for ( Pattern pattern : config.getIgnorePatterns() )
		{
			JSONObject ignore = new JSONObject();
			// setSettings decodes the "base64" field back into the pattern text; both directions
			// use the platform default charset.
			ignore.put ( "base64", Base64.encodeBase64String ( pattern.pattern().getBytes() ) );
			ignores.add ( ignore );
		}
		o.put ( "ignorePatterns", ignores );

		JSONArray mappings = new JSONArray();
		// mimeMappings is a plain LinkedHashMap guarded by the configuration's own lock, which its
		// synchronized methods hold while they change it.
		synchronized ( config )
		{
			config.mimeMappings.forEach ( ( type, mimeTypes ) ->
			{
				JSONObject mapping = new JSONObject();
				mapping.put ( "documentType",   type );
				mapping.put ( "mimeTypes",      String.join ( ",", mimeTypes ) );
				mappings.add ( mapping );
			} );
		}
		o.put ( "mimeMappings", mappings );

		o.put ( "inboundSyncSeconds",   config.getInboundSyncSeconds() );
		o.put ( "outboundSyncSeconds",  config.getOutboundSyncSeconds() );
		o.put ( "deleteEnabled",        config.deleteEnabled );
		o.put ( "unfilingEnabled",      config.unfilingEnabled );
		o.put ( "syncDirection",        config.syncDirection.toString() );
		o.put ( "defaultDocumentType",  config.documentType );
		o.put ( "defaultFolderType",    config.folderType );

		return o;
	}

	/**
	 * Passes run on one thread, each when its seconds have gone by since it last ran, so a change
	 * of seconds or direction holds from the next tick.
	 */
	public synchronized void startup()
	{
		if ( stopped )
		{
			throw new ShutdownException ( "Synchroniser [" + getName() + "] has been shut down and cannot start again." );
		}
		// A daemon thread does not keep the JVM alive; the name carries the synchroniser's name.
		scheduler = Executors.newSingleThreadScheduledExecutor ( r ->
		{
			Thread t = new Thread ( r, "ESync-" + getName() );
			t.setDaemon ( true );
			return t;
		} );
		// With a fixed delay, a long pass pushes the next tick back instead of queuing ticks
		// behind it.
		scheduler.scheduleWithFixedDelay ( this::tick, 0, 1, TimeUnit.SECONDS );
		logger.info ( "Synchroniser [{}] started.", getName() );
	}

	public void shutdown()
	{
		// If a pass is running, this waits for it, since pass holds the same lock.
		synchronized ( this )
		{
			stopped = true;
			// A synchroniser that never started has no thread to stop, and its state is not saved.
			if ( scheduler == null )
			{
				return;
			}
			scheduler.shutdownNow();
		}
		try
		{
			// The wait happens outside the lock because pass needs that lock; holding it here
			// would stall a tick that is about to start a pass until the 30-second timeout.
			scheduler.awaitTermination ( 30, TimeUnit.SECONDS );
		}
		catch ( InterruptedException ie )
		{
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
		// Saving after the thread has ended writes what the last pass recorded.
		saveState();
		logger.info ( "Synchroniser [{}] stopped.", getName() );
	}

	private void tick()
	{
		// Read once, so both checks in this tick use the same direction.
		SyncDirectionEnum direction = config.getSyncDirection();
		long now = System.currentTimeMillis();
		try
		{
			// Outbound runs TO_REPOSITORY, TO_REPOSITORY_DELETE_SOURCE and BI_DIRECTIONAL; inbound
			// FROM_REPOSITORY and BI_DIRECTIONAL; a disabled synchroniser runs neither.
			if ( enabled && direction != SyncDirectionEnum.NO_SYNC && direction != SyncDirectionEnum.FROM_REPOSITORY
					&& now - lastOutbound >= 1000 * config.getOutboundSyncSeconds() )
			{
				// Set before the pass, so the interval counts from its start; a pass longer than
				// the interval is followed at once by another on the next tick.
				lastOutbound = now;
				pass ( outboundProcessor );
			}
			if ( enabled && ( direction == SyncDirectionEnum.FROM_REPOSITORY || direction == SyncDirectionEnum.BI_DIRECTIONAL )
					&& now - lastInbound >= 1000 * config.getInboundSyncSeconds() )
			{
				lastInbound = now;
				pass ( inboundProcessor );
			}
		}
		catch ( Exception e )
		{
			// Catching here keeps the scheduled task alive: an exception escaping
			// scheduleWithFixedDelay's task would stop every later run.
			logger.error ( "Synchroniser [{}] pass failed.", getName(), e );
		}
	}

	/**
	 * Holding the lock keeps a pass from overlapping configuration changes, checkout calls and the
	 * state save.
	 */
	private synchronized void pass ( Runnable processor )
	{
		processor.run();
		// Writes only if the pass changed the state.
		saveState();
	}

	public void enable()
	{
		enabled = true;
	}

	public void disable()
	{
		// Takes effect from the next tick; a pass already running finishes.
		enabled = false;
	}

	/**
	 * A relative path is taken from fileSystemRoot.
	 */
	public synchronized void setSyncPath ( Path path, Boolean syncing )
	{
		// Path.resolve returns an absolute path unchanged, so absolute paths are also accepted.
		outboundProcessor.addFolder ( config.fileSystemRoot.resolve ( path ), syncing );
	}

	public synchronized void toggleSync ( Path path )
	{
		Path folder = config.fileSystemRoot.resolve ( path );
		// Flips the folder's current syncing flag.
		outboundProcessor.addFolder ( folder, ! outboundProcessor.isSyncing ( folder ) );
	}

	public void setSyncDirection ( SyncDirectionEnum syncDirection )
	{
		// syncDirection is volatile, so the next tick sees the change.
		config.syncDirection = syncDirection;
	}

	/**
	 * The proxy credentials are session parameters, so the session is opened again with them.
	 */
	public synchronized void setProxyDetails ( String proxyUserName, String proxyPassword )
	{
		config.proxyUserName = proxyUserName;
		config.proxyPassword = proxyPassword;
		// If connect throws, the configuration already holds the new proxy credentials, while the
		// old processor and session stay in use.
		inboundProcessor = new InboundProcessor ( this, connect() );
	}

	public void enableRepositoryDelete ( Boolean enabled )
	{
		config.deleteEnabled = enabled;
	}

	public void enableUnfiling ( Boolean enabled )
	{
		config.unfilingEnabled = enabled;
	}

	/**
	 * Changes only the settings that obj names.
	 */
	public JSONObject updateConfiguration ( JSONObject obj )
	{
		return configure ( obj, false );
	}

	/**
	 * Sets every setting; an absent one returns to its default.
	 */
	public JSONObject setConfiguration ( JSONObject obj )
	{
		return configure ( obj, true );
	}

	private synchronized JSONObject configure ( JSONObject obj, boolean all )
	{
		// The old proxy values are kept to see whether setSettings changed them.
		String proxyUserName = config.proxyUserName;
		String proxyPassword = config.proxyPassword;
		config.setSettings ( obj, all );
		if ( obj.get ( "paths" ) != null )
		{
			for ( Object p : ( JSONArray ) obj.get ( "paths" ) )
			{
				// Each entry is applied like setSyncPath; the lock is reentrant, so the nested
				// synchronized call does not block.
				setSyncPath ( Paths.get ( ( String ) ( ( JSONObject ) p ).get ( "path" ) ), ( Boolean ) ( ( JSONObject ) p ).get ( "syncing" ) );
			}
		}
		// Objects.equals also covers null values; the session is rebuilt only when either proxy
		// value differs.
		if ( ! Objects.equals ( proxyUserName, config.proxyUserName ) || ! Objects.equals ( proxyPassword, config.proxyPassword ) )
		{
			inboundProcessor = new InboundProcessor ( this, connect() );
		}
		return getJSONSyncConfiguration();
	}

	// ---- The sync steps, one call per change

	public void createInRepository ( Path path ) throws IOException
	{
		// A folder needs no content: repositoryFolder finds or creates it, and that folder is
		// recorded.
		if ( Files.isDirectory ( path ) )
		{
			setSynced ( path, repositoryFolder ( path ) );
			return;
		}

		// Taken before the file is read; see the private setSynced.
		Synced local = local ( path );
		CmisObject existing = repositoryObject ( path );
		// A document already at the path gets new content instead of a second document with the
		// same name.
		if ( existing instanceof Document )
		{
			setSynced ( path, setContent ( ( Document ) existing, path ), local );
			return;
		}

		// The mime type picks the document type through the mime mappings, else the default
		// document type.
		String type = config.getDocumentType ( mimeType ( path ) );
		Map<String,Object> properties = new HashMap<>();
		properties.put ( PropertyIds.NAME,              path.getFileName().toString() );
		properties.put ( PropertyIds.OBJECT_TYPE_ID,    type );
		// A versionable type starts as a MAJOR version.
		VersioningState versioning = ( ( DocumentType ) session().getTypeDefinition ( type ) ).isVersionable() ? VersioningState.MAJOR : VersioningState.NONE;

		try ( InputStream in = Files.newInputStream ( path ) )
		{
			// repositoryFolder creates any missing parent folders first; the stream is closed once
			// createDocument has read it.
			setSynced ( path, repositoryFolder ( path.getParent() ).createDocument ( properties, contentStream ( path, in ), versioning ), local );
		}
	}

	public void updateInRepository ( Path path ) throws IOException
	{
		Synced local = local ( path );
		// Anything other than a Document (nothing, or a folder) has its record dropped and goes
		// through createInRepository again.
		CmisObject existing = repositoryObject ( path );
		if ( existing instanceof Document )
		{
			setSynced ( path, setContent ( ( Document ) existing, path ), local );
		}
		else
		{
			forget ( path );
			createInRepository ( path );
		}
	}

	/**
	 * Unfiled from its folder when unfiling is enabled, else deleted.
	 */
	public void deleteFromRepository ( Path path )
	{
		CmisObject obj = repositoryObject ( path );
		// A folder's tree is removed across all versions, with continueOnFailure set, unfiling
		// instead of deleting its objects when unfiling is enabled. A document with unfiling
		// enabled is only removed from this folder; anything else is deleted with all versions. A
		// path with no repository object is only forgotten.
		if ( obj instanceof Folder )
		{
			( ( Folder ) obj ).deleteTree ( true, config.unfilingEnabled ? UnfileObject.UNFILE : UnfileObject.DELETE, true );
		}
		else if ( obj instanceof Document && config.unfilingEnabled )
		{
			( ( Document ) obj ).removeFromFolder ( repositoryFolder ( path.getParent() ) );
		}
		else if ( obj != null )
		{
			obj.delete ( true );
		}
		// Drops the record of the path and of everything below it.
		forget ( path );
	}

	public void createInFileSystem ( Document document ) throws IOException
	{
		// Only the document's first repository path is used.
		Path path = getRepositoryPathAsFileSystemPath ( document );
		Files.createDirectories ( path.getParent() );
		ContentStream content = document.getContentStream();
		// A document without content becomes an empty file.
		if ( content == null )
		{
			Files.write ( path, new byte[0] );
		}
		else
		{
			try ( InputStream in = content.getStream() )
			{
				Files.copy ( in, path, StandardCopyOption.REPLACE_EXISTING );
			}
		}
		// Recorded after writing, so the stored modified time and length are those of the new
		// file, and the next outbound pass does not take this write for a local change.
		setSynced ( path, document );
	}

	/**
	 * A changed document replaces the local file.
	 */
	public void updateInFileSystem ( CmisObject obj ) throws IOException
	{
		// Only documents are written; any other object is ignored.
		if ( obj instanceof Document )
		{
			createInFileSystem ( ( Document ) obj );
		}
	}

	/**
	 * The path is relative to fileSystemRoot.
	 */
	public void deleteFromFileSystem ( Path path ) throws IOException
	{
		// An absolute path resolves to itself.
		Path local = config.fileSystemRoot.resolve ( path );
		if ( Files.exists ( local ) )
		{
			try ( Stream<Path> walk = Files.walk ( local ) )
			{
				// Reverse order puts each entry before its parent, since Files.delete fails on a
				// folder that is not empty: a, a/b, a/b/c.txt are deleted as a/b/c.txt, a/b, a.
				for ( Path p : walk.sorted ( Comparator.reverseOrder() ).collect ( Collectors.toList() ) )
				{
					Files.delete ( p );
				}
			}
		}
		// Forgotten even when nothing existed locally.
		forget ( local );
	}

	// ---- Checkout and checkin of the repository document of a local file

	public synchronized boolean isCheckedOut ( Path path )
	{
		// A null from the repository counts as not checked out; a path with no Document throws
		// IllegalArgumentException.
		return Boolean.TRUE.equals ( repositoryDocument ( path ).isVersionSeriesCheckedOut() );
	}

	/**
	 * Returns the private working copy.
	 */
	public synchronized Document checkout ( Path path )
	{
		// checkOut returns only the working copy's id, so the copy is fetched by it. The sync
		// record is left unchanged.
		return ( Document ) session().getObject ( repositoryDocument ( path ).checkOut() );
	}

	/**
	 * Checks in the local file's content as the new version, and returns that version.
	 */
	public synchronized Document checkin ( Path path, VersioningState versioningState, String comment )
	{
		Document pwc = ( Document ) session().getObject ( repositoryDocument ( path ).getVersionSeriesCheckedOutId() );
		try ( InputStream in = Files.newInputStream ( path ) )
		{
			// Any state other than MAJOR checks in a minor version; no properties are changed.
			Document version = ( Document ) session().getObject ( pwc.checkIn ( versioningState == VersioningState.MAJOR, null, contentStream ( path, in ), comment ) );
			// Recording the new version stops the inbound pass from taking this check-in for a
			// repository change.
			setSynced ( path, version );
			return version;
		}
		catch ( IOException ioe )
		{
			throw new IllegalStateException ( "Unable to read [" + path + "].", ioe );
		}
	}

	/**
	 * The local file is the working copy of a checkout, so it takes back the repository's version.
	 */
	public synchronized void cancelCheckout ( Path path )
	{
		( ( Document ) session().getObject ( repositoryDocument ( path ).getVersionSeriesCheckedOutId() ) ).cancelCheckOut();
		try
		{
			// With the checkout cancelled, the current version is written over the local file,
			// which also records it as synced.
			updateInFileSystem ( repositoryDocument ( path ) );
		}
		catch ( IOException ioe )
		{
			throw new IllegalStateException ( "Unable to write [" + path + "].", ioe );
		}
	}

	// ---- Mapping between the two sides

	public Path getRepositoryPathAsFileSystemPath ( Document document )
	{
		// Example: repositoryRoot /Sites/docs and fileSystemRoot /home/u/sync map the document
		// path /Sites/docs/a/b.txt to /home/u/sync/a/b.txt.
		return toFileSystemPath ( Paths.get ( document.getPaths().get ( 0 ) ) );
	}

	private Path toFileSystemPath ( Path repositoryPath )
	{
		// Going through toString lets a relative path built from repository names resolve against
		// the local root.
		return config.fileSystemRoot.resolve ( config.repositoryRoot.relativize ( repositoryPath ).toString() );
	}

	private String toRepositoryPath ( Path path )
	{
		// The reverse of toFileSystemPath: /home/u/sync/a/b.txt gives a/b.txt, then
		// /Sites/docs/a/b.txt, with '/' separators from getPathAsString.
		return getPathAsString ( config.repositoryRoot.resolve ( config.fileSystemRoot.relativize ( path ).toString() ) );
	}

	private CmisObject repositoryObject ( Path path )
	{
		try
		{
			return session().getObjectByPath ( toRepositoryPath ( path ) );
		}
		catch ( CmisObjectNotFoundException e )
		{
			// Only not-found means null; other CMIS exceptions reach the caller.
			return null;
		}
	}

	private Document repositoryDocument ( Path path )
	{
		CmisObject obj = repositoryObject ( path );
		if ( ! ( obj instanceof Document ) )
		{
			throw new IllegalArgumentException ( "There is no Document for [" + path + "] in the Repository." );
		}
		return ( Document ) obj;
	}

	/**
	 * The repository folder of a local folder, created with the default folder type where it is
	 * missing.
	 */
	private Folder repositoryFolder ( Path dir )
	{
		// Recursion climbs through the local parents until one maps to an existing folder, then
		// creates the missing ones on the way down: with a and a/b both missing, a is made under
		// the root, then b under a. The repository root was checked to be a folder at connect.
		CmisObject obj = repositoryObject ( dir );
		if ( obj instanceof Folder )
		{
			return ( Folder ) obj;
		}
		Map<String,Object> properties = new HashMap<>();
		properties.put ( PropertyIds.NAME,              dir.getFileName().toString() );
		properties.put ( PropertyIds.OBJECT_TYPE_ID,    config.folderType );
		return repositoryFolder ( dir.getParent() ).createFolder ( properties );
	}

	/**
	 * A versionable document is checked out for the new content, unless it is already, and then
	 * checked in as a minor version.
	 */
	private Document setContent ( Document doc, Path path ) throws IOException
	{
		try ( InputStream in = Files.newInputStream ( path ) )
		{
			ContentStream content = contentStream ( path, in );
			// A non-versionable document is overwritten in place and fetched again, so the
			// returned object carries the new change token.
			if ( ! ( ( DocumentType ) doc.getType() ).isVersionable() )
			{
				doc.setContentStream ( content, true );
				return ( Document ) session().getObject ( doc );
			}
			// When the version series is already checked out, the content goes to the working
			// copy, and the checked-in document is returned unchanged.
			if ( Boolean.TRUE.equals ( doc.isVersionSeriesCheckedOut() ) )
			{
				( ( Document ) session().getObject ( doc.getVersionSeriesCheckedOutId() ) ).setContentStream ( content, true );
				return doc;
			}
			Document pwc = ( Document ) session().getObject ( doc.checkOut() );
			// Otherwise the document is checked out, and the content is checked in as a minor
			// version with an empty comment; the returned document is that new version.
			return ( Document ) session().getObject ( pwc.checkIn ( false, null, content, "" ) );
		}
	}

	private ContentStream contentStream ( Path path, InputStream in ) throws IOException
	{
		// The length is the file's size when this is called; the caller owns and closes the
		// stream.
		return session().getObjectFactory().createContentStream ( path.getFileName().toString(), Files.size ( path ), mimeType ( path ), in );
	}

	private static String mimeType ( Path path ) throws IOException
	{
		String mimeType = Files.probeContentType ( path );
		// probeContentType may return null; the fallback then maps to the default document type
		// unless a mapping lists it.
		return mimeType == null ? "application/octet-stream" : mimeType;
	}

	// ---- What both sides held when a path was last in step

	/**
	 * A file or folder is ignored when its name matches an ignore pattern.
	 */
	public boolean isIgnored ( Path path )
	{
		String name = path.getFileName().toString();
		// Only the file name is tested, and matches() needs the whole name to match: ".*\.tmp"
		// matches a.tmp but not a.tmp.bak.
		return config.getIgnorePatterns().stream().anyMatch ( p -> p.matcher ( name ).matches() );
	}

	public boolean isSynced ( Path path )
	{
		return state.containsKey ( key ( path ) );
	}

	public boolean isChangedInFileSystem ( Path path )
	{
		// Callers must check isSynced first: without a record, s is null. Either a different time
		// or a different length counts as a change.
		Synced s = state.get ( key ( path ) );
		return s.modified != path.toFile().lastModified() || s.length != path.toFile().length();
	}

	public boolean isChangedInRepository ( Path path, CmisObject obj )
	{
		// Same precondition as isChangedInFileSystem; a new change token or a new object id both
		// count as a change.
		return ! state.get ( key ( path ) ).version.equals ( version ( obj ) );
	}

	/**
	 * Records both sides of a path as they are now.
	 */
	public void setSynced ( Path path, CmisObject obj )
	{
		setSynced ( path, obj, local ( path ) );
	}

	/**
	 * An upload takes the local side before it reads the file, so a change made while it uploads
	 * is sent by the next pass.
	 */
	private void setSynced ( Path path, CmisObject obj, Synced local )
	{
		// Replaces any earlier record of the path.
		local.version = version ( obj );
		state.put ( key ( path ), local );
		stateChanged = true;
	}

	/**
	 * The local side of a path as it is now.
	 */
	private static Synced local ( Path path )
	{
		Synced s = new Synced();
		s.modified  = path.toFile().lastModified();
		// A folder's length is set to 0 because File.length is unspecified for directories; a
		// missing file gives 0 for both fields.
		s.length    = Files.isDirectory ( path ) ? 0 : path.toFile().length();
		return s;
	}

	/**
	 * Forgets a path and all below it.
	 */
	public void forget ( Path path )
	{
		String key = key ( path );
		// Path.startsWith compares whole name elements, so key a removes a and a/b but not ab.
		// With an empty key only the "" entry itself goes. |= keeps an earlier unsaved change
		// flagged.
		stateChanged |= state.keySet().removeIf ( k -> k.equals ( key ) || Paths.get ( k ).startsWith ( key ) && ! key.isEmpty() );
	}

	/**
	 * The synced paths, each folder before what it holds.
	 */
	public List<Path> getSyncedPaths()
	{
		// A folder's key is a prefix of the keys below it, so it sorts before them, though
		// siblings may sort in between: a, a/b and a.txt give a, a.txt, a/b.
		return state.keySet().stream().sorted().map ( k -> config.fileSystemRoot.resolve ( k ) ).collect ( Collectors.toList() );
	}

	private String key ( Path path )
	{
		// The root itself gives "", and keys use the local separator.
		return config.fileSystemRoot.relativize ( path ).toString();
	}

	private static String version ( CmisObject obj )
	{
		// Example: id d1 with change token 7 gives d1/7; with no token, the last-modification
		// millis take its place.
		return obj.getId() + "/" + ( obj.getChangeToken() != null ? obj.getChangeToken() : obj.getLastModificationDate().getTimeInMillis() );
	}

	// ---- The state file, encrypted with the pass phrase

	@SuppressWarnings ( "unchecked" )
	private Map<String,Synced> loadState()
	{
		Path file = Paths.get ( getSerFileName ( config.fileSystemRoot, config.repositoryRoot, config.name ) );
		if ( Files.exists ( file ) )
		{
			try
			{
				byte[] bytes = Files.readAllBytes ( file );
				// The layout is 16 salt bytes, then a 12-byte IV, then the GCM ciphertext with its
				// tag. A wrong pass phrase or an altered file fails the tag check, so it is logged
				// and the synchroniser starts with no state.
				byte[] plain = cipher ( Cipher.DECRYPT_MODE, Arrays.copyOfRange ( bytes, 0, 16 ), Arrays.copyOfRange ( bytes, 16, 28 ) ).doFinal ( bytes, 28, bytes.length - 28 );
				try ( ObjectInputStream in = new ObjectInputStream ( new ByteArrayInputStream ( plain ) ) )
				{
					// Copied into a new HashMap, so the state is a mutable HashMap whatever map
					// the file held.
					return new HashMap<> ( ( Map<String,Synced> ) in.readObject() );
				}
			}
			catch ( IOException | GeneralSecurityException | ClassNotFoundException e )
			{
				logger.error ( "Unable to read the state of Synchroniser [{}] from [{}]; it starts afresh.", getName(), file, e );
			}
		}
		return new HashMap<>();
	}

	/**
	 * Written only when the state changed since the last save: each write derives the key anew.
	 */
	private synchronized void saveState()
	{
		if ( ! stateChanged )
		{
			return;
		}
		Path file = Paths.get ( getSerFileName ( config.fileSystemRoot, config.repositoryRoot, config.name ) );
		try
		{
			ByteArrayOutputStream plain = new ByteArrayOutputStream();
			try ( ObjectOutputStream out = new ObjectOutputStream ( plain ) )
			{
				// The map is copied, and the copy is what gets serialised.
				out.writeObject ( new HashMap<> ( state ) );
			}
			// A fresh random salt and IV on every save mean a fresh key and IV each time.
			byte[] salt = new byte[16];
			byte[] iv   = new byte[12];
			SecureRandom random = new SecureRandom();
			random.nextBytes ( salt );
			random.nextBytes ( iv );

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			bytes.write ( salt );
			bytes.write ( iv );
			bytes.write ( cipher ( Cipher.ENCRYPT_MODE, salt, iv ).doFinal ( plain.toByteArray() ) );
			// Creates the .eDrive folder on the first save.
			Files.createDirectories ( file.getParent() );
			Files.write ( file, bytes.toByteArray() );
			// Cleared only after a write succeeds, so a failed save is tried again after the next
			// pass.
			stateChanged = false;
		}
		catch ( IOException | GeneralSecurityException e )
		{
			logger.error ( "Unable to save the state of Synchroniser [{}] to [{}].", getName(), file, e );
		}
	}

	private Cipher cipher ( int mode, byte[] salt, byte[] iv ) throws GeneralSecurityException
	{
		// PBKDF2 with HMAC-SHA256 and 65536 iterations gives a 128-bit AES key; GCM uses a 128-bit
		// tag.
		byte[] key = SecretKeyFactory.getInstance ( "PBKDF2WithHmacSHA256" ).generateSecret ( new PBEKeySpec ( passPhrase.toCharArray(), salt, 65536, 128 ) ).getEncoded();
		Cipher cipher = Cipher.getInstance ( "AES/GCM/NoPadding" );
		cipher.init ( mode, new SecretKeySpec ( key, "AES" ), new GCMParameterSpec ( 128, iv ) );
		return cipher;
	}

	// ---- Statics

	/**
	 * A CMIS path always uses '/', whatever the local separator.
	 */
	public static String getPathAsString ( Path path )
	{
		// Example: \Sites\docs becomes /Sites/docs; an empty path becomes the repository root /.
		String s = path.toString().replace ( '\\', '/' );
		return s.isEmpty() ? "/" : s;
	}

	/**
	 * The WebServices binding through CXF, with each service's WSDL under url.
	 */
	public static Map<String,String> getRepositoryWebServiceParameters ( String url )
	{
		// Given url U, each service's WSDL is read from U followed by its name, such as
		// U/RepositoryService?wsdl.
		Map<String,String> parameters = new HashMap<>();
		parameters.put ( SessionParameter.BINDING_TYPE,             BindingType.WEBSERVICES.value() );
		parameters.put ( SessionParameter.WEBSERVICES_JAXWS_IMPL,   "cxf" );
		parameters.put ( SessionParameter.WEBSERVICES_REPOSITORY_SERVICE,     url + "/RepositoryService?wsdl" );
		parameters.put ( SessionParameter.WEBSERVICES_NAVIGATION_SERVICE,     url + "/NavigationService?wsdl" );
		parameters.put ( SessionParameter.WEBSERVICES_OBJECT_SERVICE,         url + "/ObjectService?wsdl" );
		parameters.put ( SessionParameter.WEBSERVICES_VERSIONING_SERVICE,     url + "/VersioningService?wsdl" );
		parameters.put ( SessionParameter.WEBSERVICES_DISCOVERY_SERVICE,      url + "/DiscoveryService?wsdl" );
		parameters.put ( SessionParameter.WEBSERVICES_RELATIONSHIP_SERVICE,   url + "/RelationshipService?wsdl" );
		parameters.put ( SessionParameter.WEBSERVICES_MULTIFILING_SERVICE,    url + "/MultiFilingService?wsdl" );
		parameters.put ( SessionParameter.WEBSERVICES_POLICY_SERVICE,         url + "/PolicyService?wsdl" );
		parameters.put ( SessionParameter.WEBSERVICES_ACL_SERVICE,            url + "/ACLService?wsdl" );
		return parameters;
	}

	/**
	 * The state file lies in .eDrive in the home directory, outside every synced folder.
	 */
	public static String getSerFileName ( Path fileSystemRoot, Path repositoryRoot, String name )
	{
		// The SHA-1 of both roots keeps apart synchronisers with the same name but different
		// roots; name docs gives docs-, then 40 hex digits, then .ser.
		String roots = fileSystemRoot.toAbsolutePath().normalize() + "|" + getPathAsString ( repositoryRoot );
		return Paths.get ( System.getProperty ( "user.home" ), ".eDrive", name + "-" + DigestUtils.sha1Hex ( roots ) + ".ser" ).toString();
	}

	/**
	 * A synchroniser is new when it has never saved its state.
	 */
	public static boolean testIfNewSynchroniser ( String id, String serFileName, String name )
	{
		boolean isNew = ! Files.exists ( Paths.get ( serFileName ) );
		// The id is used only in this log line.
		logger.debug ( "Synchroniser [{}] with id [{}] is new: {}.", name, id, isNew );
		return isNew;
	}
}
