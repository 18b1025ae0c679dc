package com.ixnodor.agent.core;

/**
 * Utility library handed to the built-in definitions.
 */
public class UtilLib {
}
