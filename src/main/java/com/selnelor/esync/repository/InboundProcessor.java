/*
 * Walks the repository folder at the synchroniser's repository root, depth first, through the
 * given session, and mirrors each folder and document into the matching file system path. After
 * the walk, it deletes locally each path that was synced before but was not met in the repository.
 * Folder flags are read and recorded through the synchroniser's outbound processor, so a folder
 * set not to sync is neither created nor walked, and its contents are not deleted. The seen set is
 * filled during the walk and read only afterwards, so the deletion loop must follow the complete
 * walk.
 */
package com.selnelor.esync.repository;

import com.selnelor.esync.ESync;
import com.selnelor.esync.SyncDirectionEnum;
import com.selnelor.esync.filesystem.OutboundProcessor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The inbound pass: brings what changed under the repository root to the file system, through the
 * repository session of the synchroniser.
 */
public class InboundProcessor implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger( InboundProcessor.class );

	private final ESync     eSync;
	private final Session   session;

	public InboundProcessor ( ESync eSync, Session session )
	{
		this.eSync      = eSync;
		this.session    = session;
	}

	@Override
	public void run()
	{
		syncRepository();
	}

	public ESync getESync()
	{
		return eSync;
	}

	public Path getSyncPath()
	{
		return eSync.getRepositorySyncPath();
	}

	public Session getSession()
	{
		return session;
	}

	private void syncRepository()
	{
		Set<Path> seen = new HashSet<>();
		// The repository root is looked up by its string form and cast to Folder, and the walk
		// pairs it with the file system root. A repository child a.txt therefore lands at the file
		// system root's a.txt.
		Folder root = ( Folder ) session.getObjectByPath ( ESync.getPathAsString ( getSyncPath() ) );
		syncFolder ( root, eSync.getFileSystemSyncPath(), seen );

		// A path synced before and no longer in the repository was deleted there.
		for ( Path path : eSync.getSyncedPaths() )
		{
			// Each condition narrows the deletion: the path was not met by this walk, is still
			// recorded as synced, its parent folder syncs, and it is not ignored. Paths under a
			// folder set not to sync were never walked and so are missing from seen; the parent
			// check keeps them from being deleted.
			if ( ! seen.contains ( path ) && eSync.isSynced ( path ) && eSync.getOutboundProcessor().isSyncing ( path.getParent() ) && ! eSync.isIgnored ( path ) )
			{
				try
				{
					// The deletion is given the path relative to the file system root; for
					// example, root/sub/a.txt becomes sub/a.txt.
					eSync.deleteFromFileSystem ( eSync.getFileSystemSyncPath().relativize ( path ) );
				}
				catch ( Exception e )
				{
					// A failure is logged and the loop goes on to the next synced path.
					logger.error ( "Unable to delete [{}].", path, e );
				}
			}
		}
	}

	private void syncFolder ( Folder folder, Path dir, Set<Path> seen )
	{
		OutboundProcessor folders = eSync.getOutboundProcessor();
		// A local file that the repository does not know yet is left to the outbound pass when one runs.
		boolean outbound = eSync.getSyncConfiguration().getSyncDirection() == SyncDirectionEnum.BI_DIRECTIONAL;

		for ( CmisObject child : folder.getChildren() )
		{
			// Repository names map one to one onto local names. Ignored paths are skipped before
			// being marked seen, but the deletion loop also skips ignored paths, so they are never
			// deleted.
			Path path = dir.resolve ( child.getName() );
			if ( eSync.isIgnored ( path ) )
			{
				continue;
			}
			seen.add ( path );

			try
			{
				if ( child instanceof Folder )
				{
					// foundFolder records an unknown folder with its parent's flag and answers
					// whether this folder syncs; a folder that does not is neither created locally
					// nor descended.
					if ( folders.foundFolder ( path ) )
					{
						if ( ! eSync.isSynced ( path ) )
						{
							// The directory is created before setSynced, so a folder is only
							// recorded as synced once it exists; createDirectories also accepts a
							// folder that already exists.
							Files.createDirectories ( path );
							eSync.setSynced ( path, child );
						}
						// The same seen set is passed down, so the deletion loop sees paths
						// reached at any depth.
						syncFolder ( ( Folder ) child, path, seen );
					}
				}
				else if ( child instanceof Document && ! Boolean.TRUE.equals ( ( ( Document ) child ).isPrivateWorkingCopy() ) )
				{
					// Private working copies never reach here, and a null answer from
					// isPrivateWorkingCopy counts as not one. A document not yet recorded as
					// synced is created locally.
					if ( ! eSync.isSynced ( path ) )
					{
						// In bi-directional mode, a local file already present with no synced
						// record is left for the outbound pass; in every other direction the
						// repository copy is created.
						if ( ! ( outbound && Files.exists ( path ) ) )
						{
							eSync.createInFileSystem ( ( Document ) child );
						}
					}
					else if ( eSync.isChangedInRepository ( path, child ) )
					{
						// A synced document is refreshed only when isChangedInRepository reports a
						// change against the repository object.
						eSync.updateInFileSystem ( child );
					}
				}
			}
			catch ( Exception e )
			{
				// A failing child is logged and skipped while its siblings continue. Its path was
				// already added to seen, so the deletion loop does not remove it locally.
				logger.error ( "Unable to bring [{}] from the repository.", path, e );
			}
		}
	}
}
