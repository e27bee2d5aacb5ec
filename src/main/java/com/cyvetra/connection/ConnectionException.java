package com.cyvetra.connection;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A generic exception that defines an error condition has occured during
 * a client server connection.
 */
public final class ConnectionException extends Exception {

    private Throwable nested = null;

    /**
     * Creates a new ConnectionException with a description of the exception.
     *
     * @param message Message description of the exception.
     */
    public ConnectionException(String message) {
        super(message);
    }

    /**
     * Returns the message of the exception.
     */
    @Override
    public final String getMessage() {
        return super.getMessage();
    }

    /**
     * Prints the stack trace of the exception, followed by the stack trace
     * of the nested exception if there is one.
     */
    @Override
    public final void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * Prints the stack trace of the exception, followed by the stack trace
     * of the nested exception if there is one.
     */
    @Override
    public final void printStackTrace(PrintStream out) {
        // Print the stack trace of this Exception
        super.printStackTrace(out);
        if (nested != null) {
            out.println("Nested Exception: ");
            nested.printStackTrace(out);
        }
    }

    /**
     * Prints the stack trace of the exception, followed by the stack trace
     * of the nested exception if there is one.
     */
    @Override
    public final void printStackTrace(PrintWriter out) {
        // Print the stack trace of this Exception
        super.printStackTrace(out);
        if (nested != null) {
            out.println("Nested Exception: ");
            nested.printStackTrace(out);
        }
    }

    @Override
    public final String toString() {
        StringBuilder buf = new StringBuilder();
        String message = super.getMessage();
        if (message != null) {
            buf.append(message).append(": ");
        }
        if (nested != null) {
            buf.append("\n  -- caused by: ").append(nested);
        }
        return buf.toString();
    }
}
