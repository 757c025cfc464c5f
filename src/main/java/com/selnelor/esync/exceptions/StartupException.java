package com.selnelor.esync.exceptions;

/**
 * Unchecked, so that callers which declare nothing can still catch it.
 */
public class StartupException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public StartupException ( String message )
	{
		super ( message );
	}

	public StartupException ( String message, Throwable t )
	{
		super ( message, t );
	}
}
