package com.selnelor.esync.exceptions;

/**
 * Unchecked, so that callers which declare nothing can still catch it.
 */
public class ShutdownException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public ShutdownException ( String message )
	{
		super ( message );
	}
}
