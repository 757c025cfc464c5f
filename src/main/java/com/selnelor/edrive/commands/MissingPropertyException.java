/*
 * Unchecked exception that carries only a message. Unlike CommandException, execute need not
 * declare it.
 */
package com.selnelor.edrive.commands;

class MissingPropertyException extends RuntimeException {

	
	private static final long serialVersionUID = -4451949158053868887L;

	MissingPropertyException(String message) {
		super(message);
	}
}
