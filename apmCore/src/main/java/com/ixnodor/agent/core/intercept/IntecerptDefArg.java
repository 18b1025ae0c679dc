package com.ixnodor.agent.core.intercept;

/**
 * An argument of a definition stage: a value to fetch from the intercepted call, or a processor.
 */
public interface IntecerptDefArg {
}
