package com.selnelor.esync.filesystem;

import com.selnelor.esync.ESync;
import com.selnelor.esync.SyncDirectionEnum;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The outbound pass: sends what changed under the file system root to the repository, and keeps
 * the syncing flag of each folder.
 */
public class OutboundProcessor implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger( OutboundProcessor.class );

	private final ESync                 eSync;
	private final Map<Path,Boolean>     folders = new ConcurrentSkipListMap<>();

	public OutboundProcessor ( ESync eSync )
	{
		this.eSync = eSync;
	}

	@Override
	public void run()
	{
		syncFileSystem();
	}

	public ESync getESync()
	{
		return eSync;
	}

	public Path getSyncPath()
	{
		return eSync.getFileSystemSyncPath();
	}

	/**
	 * Returns null when the folder was not known, else its old flag.
	 */
	public Boolean addFolder ( Path path, Boolean syncing )
	{
		return folders.put ( path, syncing );
	}

	/**
	 * Returns non-null when the folder was known.
	 */
	public Boolean removeFolder ( Path path, Boolean syncing )
	{
		return folders.remove ( path );
	}

	public Map<Path,Boolean> getFolders()
	{
		return Collections.unmodifiableMap ( folders );
	}

	/**
	 * A folder syncs unless it, or a folder above it inside the root, is set not to.
	 */
	public boolean isSyncing ( Path folder )
	{
		for ( Path p = folder; p != null && p.startsWith ( getSyncPath() ); p = p.getParent() )
		{
			if ( Boolean.FALSE.equals ( folders.get ( p ) ) )
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * A folder found by a pass is added with its parent's flag.
	 */
	public boolean foundFolder ( Path folder )
	{
		if ( ! folders.containsKey ( folder ) )
		{
			addFolder ( folder, isSyncing ( folder.getParent() ) );
		}
		return isSyncing ( folder );
	}

	void syncFileSystem()
	{
		final Path root = getSyncPath();
		final Set<Path> seen = new HashSet<>();
		final boolean deleteSource = eSync.getSyncConfiguration().getSyncDirection() == SyncDirectionEnum.TO_REPOSITORY_DELETE_SOURCE;

		try
		{
			Files.walkFileTree ( root, new SimpleFileVisitor<Path>()
			{
				@Override
				public FileVisitResult preVisitDirectory ( Path dir, BasicFileAttributes attrs )
				{
					if ( ( ! dir.equals ( root ) && eSync.isIgnored ( dir ) ) || ! foundFolder ( dir ) )
					{
						return FileVisitResult.SKIP_SUBTREE;
					}
					seen.add ( dir );
					if ( ! dir.equals ( root ) && ! eSync.isSynced ( dir ) && ! step ( dir, true ) )
					{
						return FileVisitResult.SKIP_SUBTREE;
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFile ( Path file, BasicFileAttributes attrs )
				{
					if ( attrs.isRegularFile() && ! eSync.isIgnored ( file ) )
					{
						seen.add ( file );
						boolean isNew = ! eSync.isSynced ( file );
						if ( ( isNew || eSync.isChangedInFileSystem ( file ) ) && step ( file, isNew ) && deleteSource )
						{
							// The source goes once its content is in the repository.
							try
							{
								Files.delete ( file );
								eSync.forget ( file );
							}
							catch ( IOException ioe )
							{
								logger.error ( "Unable to delete source file [{}].", file, ioe );
							}
						}
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed ( Path file, IOException exc )
				{
					logger.error ( "Unable to read [{}].", file, exc );
					return FileVisitResult.CONTINUE;
				}
			} );
		}
		catch ( IOException ioe )
		{
			logger.error ( "Unable to walk [{}].", root, ioe );
			return;
		}

		// A path synced before and gone now was deleted locally. The repository copy is deleted or
		// unfiled only when that is enabled; else it is forgotten and stays in the repository.
		for ( Path path : eSync.getSyncedPaths() )
		{
			if ( ! seen.contains ( path ) && ! Files.exists ( path ) && eSync.isSynced ( path ) && isSyncing ( path.getParent() ) && ! eSync.isIgnored ( path ) )
			{
				if ( eSync.getSyncConfiguration().isRepositoryDeleteEnabled() || eSync.getSyncConfiguration().isUnfilingEnabled() )
				{
					try
					{
						eSync.deleteFromRepository ( path );
					}
					catch ( Exception e )
					{
						logger.error ( "Unable to delete [{}] from the repository.", path, e );
					}
				}
				else
				{
					eSync.forget ( path );
				}
			}
		}

		// A syncing folder that is gone is removed; one set not to sync keeps its flag.
		for ( Map.Entry<Path,Boolean> folder : folders.entrySet() )
		{
			if ( folder.getValue() && ! Files.isDirectory ( folder.getKey() ) )
			{
				removeFolder ( folder.getKey(), folder.getValue() );
			}
		}
	}

	private boolean step ( Path path, boolean isNew )
	{
		try
		{
			if ( isNew )
			{
				eSync.createInRepository ( path );
			}
			else
			{
				eSync.updateInRepository ( path );
			}
			return true;
		}
		catch ( Exception e )
		{
			logger.error ( "Unable to send [{}] to the repository.", path, e );
			return false;
		}
	}
}
