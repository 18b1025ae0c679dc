package com.ixnodor.agent.core.intercept;

/**
 * A user-defined matcher with the argument values a call must carry to count as a match.
 */
public class InterceptMatcherForParam {
    private InterceptMatcher matcher;
    private String[] paramValues;

    public InterceptMatcher getMatcher() {
        return matcher;
    }

    public void setMatcher(InterceptMatcher matcher) {
        this.matcher = matcher;
    }

    public String[] getParamValues() {
        return paramValues;
    }

    public void setParamValues(String[] paramValues) {
        this.paramValues = paramValues;
    }
}
