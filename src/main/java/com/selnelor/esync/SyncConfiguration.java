/*
 * Holds one synchroniser's settings, read from a JSON object: the connection fields are fixed by
 * the constructor, and every other setting goes through setSettings, either in full, with defaults
 * for absent keys, or only for the keys present. ESync reads these settings on its scheduler
 * thread while other threads change them. So the scalar settings are volatile, the ignore patterns
 * sit in a copy-on-write list, and the mime mappings are guarded by this object's lock, which
 * ESync also takes while reading them.
 */
package com.selnelor.esync;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.commons.codec.binary.Base64;

/**
 * The settings of one synchroniser, read from the JSON object that names them.
 */
public class SyncConfiguration
{
	private static final long   DEFAULT_INBOUND_SYNC_SECONDS    = 60;
	private static final long   DEFAULT_OUTBOUND_SYNC_SECONDS   = 10;
	private static final String DEFAULT_DOCUMENT_TYPE           = "cmis:document";
	private static final String DEFAULT_FOLDER_TYPE             = "cmis:folder";

	final String    name;
	final String    id;
	final Path      fileSystemRoot;
	final Path      repositoryRoot;
	final String    repositoryUrl;
	final String    repositoryUserName;
	final String    repositoryPassword;
	final String    repositoryId;
	/**
	 * Not final: setSettings may replace both proxy values, after which ESync opens a new session.
	 */
	String          proxyUserName;
	String          proxyPassword;

	/**
	 * Copy-on-write lets isIgnored stream the list while setSettings clears and refills it; a
	 * reader during a refill may see only part of the new list.
	 */
	private final List<Pattern>             ignorePatterns  = new CopyOnWriteArrayList<>();
	/**
	 * Insertion order decides which document type getDocumentType returns when two mappings list
	 * the same mime type.
	 */
	final Map<String,Set<String>>           mimeMappings    = new LinkedHashMap<>();
	private volatile long                   inboundSyncSeconds;
	private volatile long                   outboundSyncSeconds;
	volatile boolean                        deleteEnabled;
	volatile boolean                        unfilingEnabled;
	volatile SyncDirectionEnum              syncDirection;
	volatile String                         documentType;
	volatile String                         folderType;

	public SyncConfiguration ( JSONObject obj )
	{
		name                = ( String ) obj.get ( "name" );
		// Without an id a new random one is made, so a JSON object with no id gets a different id
		// on each load.
		id                  = obj.get ( "id" ) == null ? UUID.randomUUID().toString() : ( String ) obj.get ( "id" );
		// Made absolute and normalised, so ESync's relativize and resolve calls against it work on
		// absolute local paths.
		fileSystemRoot      = obj.get ( "fileSystemRoot" ) == null ? null : Paths.get ( ( String ) obj.get ( "fileSystemRoot" ) ).toAbsolutePath().normalize();
		repositoryRoot      = obj.get ( "repositoryRoot" ) == null ? null : Paths.get ( ( String ) obj.get ( "repositoryRoot" ) );
		repositoryUrl       = ( String ) obj.get ( "repositoryUrl" );
		repositoryUserName  = ( String ) obj.get ( "repositoryUserName" );
		repositoryPassword  = ( String ) obj.get ( "repositoryPassword" );
		repositoryId        = ( String ) obj.get ( "repositoryId" );

		// Every setting starts from obj or from its default.
		setSettings ( obj, true );
	}

	public static SyncConfiguration getDefaults()
	{
		// An empty object gives all defaults; the name and both roots stay null.
		return new SyncConfiguration ( new JSONObject() );
	}

	/**
	 * Applies the settings that obj names; with all, an absent setting returns to its default.
	 */
	synchronized void setSettings ( JSONObject obj, boolean all )
	{
		// Without all, only keys that are present are applied, but a key present with a null value
		// still resets: {"inboundSyncSeconds": null} sets 60.
		if ( all || obj.containsKey ( "proxyUserName" ) )
		{
			proxyUserName = ( String ) obj.get ( "proxyUserName" );
		}
		if ( all || obj.containsKey ( "proxyPassword" ) )
		{
			proxyPassword = ( String ) obj.get ( "proxyPassword" );
		}
		if ( all || obj.containsKey ( "ignorePatterns" ) )
		{
			// Cleared first, so the new list replaces the old one; addIgnorePattern drops repeated
			// texts.
			ignorePatterns.clear();
			for ( Object o : list ( obj, "ignorePatterns" ) )
			{
				addIgnorePattern ( Pattern.compile ( new String ( Base64.decodeBase64 ( ( String ) ( ( JSONObject ) o ).get ( "base64" ) ) ) ) );
			}
		}
		if ( all || obj.containsKey ( "mimeMappings" ) )
		{
			mimeMappings.clear();
			for ( Object o : list ( obj, "mimeMappings" ) )
			{
				addMimeMappings ( ( String ) ( ( JSONObject ) o ).get ( "documentType" ), ( String ) ( ( JSONObject ) o ).get ( "mimeTypes" ) );
			}
		}
		if ( all || obj.containsKey ( "inboundSyncSeconds" ) )
		{
			// Any JSON number is accepted; a fraction is truncated, so 2.5 gives 2.
			inboundSyncSeconds = obj.get ( "inboundSyncSeconds" ) == null ? DEFAULT_INBOUND_SYNC_SECONDS : ( ( Number ) obj.get ( "inboundSyncSeconds" ) ).longValue();
		}
		if ( all || obj.containsKey ( "outboundSyncSeconds" ) )
		{
			outboundSyncSeconds = obj.get ( "outboundSyncSeconds" ) == null ? DEFAULT_OUTBOUND_SYNC_SECONDS : ( ( Number ) obj.get ( "outboundSyncSeconds" ) ).longValue();
		}
		if ( all || obj.containsKey ( "deleteEnabled" ) )
		{
			// Only Boolean true enables; an absent key or any other value gives false.
			deleteEnabled = Boolean.TRUE.equals ( obj.get ( "deleteEnabled" ) );
		}
		if ( all || obj.containsKey ( "unfilingEnabled" ) )
		{
			unfilingEnabled = Boolean.TRUE.equals ( obj.get ( "unfilingEnabled" ) );
		}
		if ( all || obj.containsKey ( "syncDirection" ) )
		{
			// An unknown name makes valueOf throw, leaving the settings handled before it already
			// applied.
			syncDirection = obj.get ( "syncDirection" ) == null ? SyncDirectionEnum.BI_DIRECTIONAL : SyncDirectionEnum.valueOf ( ( String ) obj.get ( "syncDirection" ) );
		}
		if ( all || obj.containsKey ( "defaultDocumentType" ) )
		{
			documentType = obj.get ( "defaultDocumentType" ) == null ? DEFAULT_DOCUMENT_TYPE : ( String ) obj.get ( "defaultDocumentType" );
		}
		if ( all || obj.containsKey ( "defaultFolderType" ) )
		{
			folderType = obj.get ( "defaultFolderType" ) == null ? DEFAULT_FOLDER_TYPE : ( String ) obj.get ( "defaultFolderType" );
		}
	}

	private static JSONArray list ( JSONObject obj, String key )
	{
		return obj.get ( key ) == null ? new JSONArray() : ( JSONArray ) obj.get ( key );
	}

	public String getName()
	{
		return name;
	}

	public String getId()
	{
		return id;
	}

	public List<Pattern> getIgnorePatterns()
	{
		// The live list, not a copy.
		return ignorePatterns;
	}

	public void addIgnorePattern ( Pattern pattern )
	{
		// Compared by pattern text, so the same text is kept once.
		if ( ! ignorePatterns.stream().anyMatch ( p -> p.pattern().equals ( pattern.pattern() ) ) )
		{
			ignorePatterns.add ( pattern );
		}
	}

	/**
	 * Pattern has no equals, so a pattern is removed by its text.
	 */
	public void removeIgnorePattern ( Pattern pattern )
	{
		ignorePatterns.removeIf ( p -> p.pattern().equals ( pattern.pattern() ) );
	}

	/**
	 * mimeTypes is a comma separated list; an upload of one of them gets documentType.
	 */
	public synchronized void addMimeMappings ( String documentType, String mimeTypes )
	{
		// Example: "text/plain , text/csv" adds text/plain and text/csv to the set of that
		// document type, creating the set if needed.
		mimeMappings.computeIfAbsent ( documentType, k -> new LinkedHashSet<>() ).addAll ( split ( mimeTypes ) );
	}

	public synchronized void removeMimeMappings ( String documentType, String mimeTypes )
	{
		Set<String> types = mimeMappings.get ( documentType );
		if ( types != null )
		{
			types.removeAll ( split ( mimeTypes ) );
			// An emptied set is removed with its key, so getDocumentType never scans empty
			// mappings.
			if ( types.isEmpty() )
			{
				mimeMappings.remove ( documentType );
			}
		}
	}

	private static List<String> split ( String mimeTypes )
	{
		// Trims the whole list, then splits on commas with any whitespace around them.
		return Arrays.asList ( mimeTypes.trim().split ( "\\s*,\\s*" ) );
	}

	/**
	 * The document type whose mapping holds the mime type, else the default document type.
	 */
	synchronized String getDocumentType ( String mimeType )
	{
		// The first mapping, in insertion order, that lists the mime type wins.
		for ( Map.Entry<String,Set<String>> mapping : mimeMappings.entrySet() )
		{
			if ( mapping.getValue().contains ( mimeType ) )
			{
				return mapping.getKey();
			}
		}
		return documentType;
	}

	public long getInboundSyncSeconds()
	{
		return inboundSyncSeconds;
	}

	public void setInboundSyncSeconds ( long inboundSyncSeconds )
	{
		this.inboundSyncSeconds = inboundSyncSeconds;
	}

	public long getOutboundSyncSeconds()
	{
		return outboundSyncSeconds;
	}

	public void setOutboundSyncSeconds ( long outboundSyncSeconds )
	{
		this.outboundSyncSeconds = outboundSyncSeconds;
	}

	public boolean isRepositoryDeleteEnabled()
	{
		return deleteEnabled;
	}

	public boolean isUnfilingEnabled()
	{
		return unfilingEnabled;
	}

	public SyncDirectionEnum getSyncDirection()
	{
		return syncDirection;
	}

	public void setDocumentType ( String documentType )
	{
		this.documentType = documentType;
	}

	public void setFolderType ( String folderType )
	{
		this.folderType = folderType;
	}
}
