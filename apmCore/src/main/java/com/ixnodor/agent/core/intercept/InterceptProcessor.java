package com.ixnodor.agent.core.intercept;

import java.util.Map;

/**
 * One step of a definition stage. It returns the record for the next step, or null to end the
 * stage's chain.
 */
public interface InterceptProcessor extends IntecerptDefArg {
    Map<String, Object> process(Map<String, Object> rec);
}
