package com.selnelor.edrive.exceptions;

/**
 * Represents a specific exception of the ESync system.
 * 
 */
public class EDriveException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructs a new instance with the specified detail message and cause.
	 * 
	 * @param message
	 * @param t
	 */
	public EDriveException(String message, Throwable t) {
		super(message, t);
	}

	/**
	 * Constructs a new instance with the specified detail message.
	 * 
	 * @param message
	 */
	public EDriveException(String message) {
		super(message);
	}

	/**
	 * Constructs a new instance with the specified detail throwable.
	 * 
	 * @param t
	 */
	public EDriveException(Throwable t) {
		super(t);
	}

}
