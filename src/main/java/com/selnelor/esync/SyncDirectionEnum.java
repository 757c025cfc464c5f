package com.selnelor.esync;

/**
 * Which passes a synchroniser runs: outbound sends the file system to the repository, inbound the
 * repository to the file system.
 */
public enum SyncDirectionEnum
{
	TO_REPOSITORY,
	TO_REPOSITORY_DELETE_SOURCE,
	FROM_REPOSITORY,
	BI_DIRECTIONAL,
	NO_SYNC
}
