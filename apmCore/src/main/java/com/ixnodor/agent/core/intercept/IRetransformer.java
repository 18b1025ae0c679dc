package com.ixnodor.agent.core.intercept;

/**
 * Retransforms the loaded classes that either matcher set names. oldSet may be null.
 */
public interface IRetransformer {
    void retransform(InterceptMatcherSet oldSet, InterceptMatcherSet newSet, boolean matchMethods);
}
