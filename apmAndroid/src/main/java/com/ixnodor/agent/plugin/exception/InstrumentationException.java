package com.ixnodor.agent.plugin.exception;

/**
 * Unchecked failure of the instrumentation, carrying its cause to the build.
 */
public class InstrumentationException extends RuntimeException {

    public InstrumentationException(String message, Throwable cause) {
        super(message, cause);
    }
}
