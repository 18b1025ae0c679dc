package com.ixnodor.agent.core.intercept;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.lang.instrument.Instrumentation;
import java.util.HashSet;
import java.util.Set;

/**
 * Retransforms the loaded classes that a matcher of either set names, directly or through a
 * super class or interface.
 */
public class IxnodorRetransformer implements IRetransformer {
    private static final AgentLog log = IxnodorLogger.getLog(IxnodorRetransformer.class);
    private final Instrumentation instrumentation;

    public IxnodorRetransformer(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    @Override
    public void retransform(InterceptMatcherSet oldSet, InterceptMatcherSet newSet, boolean matchMethods) {
        for (Class<?> c : instrumentation.getAllLoadedClasses()) {
            if (c.isInterface() || c.getName().startsWith("com.ixnodor.agent.") || !instrumentation.isModifiableClass(c)) {
                continue;
            }
            Set<String> types = new HashSet<String>();
            for (Class<?> s = c; s != null; s = s.getSuperclass()) {
                types.add(s.getName());
                addInterfaces(s, types);
            }
            if (matches(oldSet, c.getName(), types) || matches(newSet, c.getName(), types)) {
                try {
                    instrumentation.retransformClasses(c);
                } catch (Throwable t) {
                    log.warn("retransform " + c.getName() + " failed", t);
                }
            }
        }
    }

    private static void addInterfaces(Class<?> c, Set<String> types) {
        for (Class<?> i : c.getInterfaces()) {
            if (types.add(i.getName())) {
                addInterfaces(i, types);
            }
        }
    }

    private static boolean matches(InterceptMatcherSet set, String name, Set<String> types) {
        if (set != null) {
            for (InterceptMatcher m : set.getMatchers()) {
                if (m.matchClass(name, types)) {
                    return true;
                }
            }
        }
        return false;
    }
}
