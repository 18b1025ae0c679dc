package com.ixnodor.agent.core.intercept;

/**
 * Used when the JVM cannot retransform classes: classes loaded later are still transformed.
 */
public class DummyRetransformer implements IRetransformer {

    public DummyRetransformer(Object instrumentation) {
    }

    @Override
    public void retransform(InterceptMatcherSet oldSet, InterceptMatcherSet newSet, boolean matchMethods) {
    }
}
