/*
 * Unchecked exception carrying only a message; because it extends RuntimeException, methods that
 * throw it need not declare it.
 */
package com.selnelor.edrive.commands;

class UnsupportedCommandException extends RuntimeException {
    private static final long serialVersionUID = -4345683141623793699L;

    UnsupportedCommandException(String message) {
        super(message);
    }
}
