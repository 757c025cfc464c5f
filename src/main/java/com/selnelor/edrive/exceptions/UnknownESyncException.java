package com.selnelor.edrive.exceptions;

/**
 * If the client asks the server to run unknown command than an instance of this
 * class is thrown.
 * 
 */
public class UnknownESyncException extends RuntimeException {

	/**
	 * The serial version UID for this class
	 */
	private static final long serialVersionUID = 6809211267806246193L;

	/**
	 * Constructs a new exception with the specified detail message. The cause
	 * is not initialized, and may subsequently be initialized by a call to
	 * {@link #initCause}.
	 * 
	 * @param message
	 */
	public UnknownESyncException(String message) {
		super(message);
	}

}
