/*
 * A checked exception, with no message, thrown when stored incremental state cannot be used.
 */
package com.ixnodor.agent.plugin.exception;

public class InvalidIncrementalStateException extends Exception {
}
