package com.ixnodor.agent.core.intercept;

import com.ixnodor.agent.core.sqlplugin.DatabaseClassesFilter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The matchers that the tracer includes. A matcher equal to one already held is not added twice.
 */
public class InterceptMatcherSet {
    private final List<InterceptMatcher> matchers = new CopyOnWriteArrayList<InterceptMatcher>();

    public void add(InterceptMatcher matcher) {
        if (matcher != null && !matchers.contains(matcher)) {
            matchers.add(matcher);
        }
    }

    public List<InterceptMatcher> getMatchers() {
        return matchers;
    }

    /**
     * Whether a matcher names this class (dotted name), leaving out database classes whose plugin
     * the SQL trace mode turns off.
     */
    public boolean pluginClassMatch(String className, int sqlTraceMode) {
        for (InterceptMatcher m : matchers) {
            if (m.getClassName().equals(className)) {
                return !DatabaseClassesFilter.isFiltered(className, sqlTraceMode);
            }
        }
        return false;
    }

    public void clear() {
        matchers.clear();
    }
}
