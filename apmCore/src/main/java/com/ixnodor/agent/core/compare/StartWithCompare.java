/*
 * Matcher that tests whether the input starts with a fixed prefix, optionally negated, and renders
 * itself as startsWith(x) or !startsWith(x).
 */
package com.ixnodor.agent.core.compare;

import com.ixnodor.agent.common.util.StringUtil;

public class StartWithCompare implements ICompare {

    private boolean isNot = false;

    private String source;

    /**
     * 构造器
     *
     * @param source
     */
    protected StartWithCompare(final String source) {
        this.source = source;
    }

    /**
     * 构造器
     *
     * @param isNot
     * @param source
     */
    protected StartWithCompare(final boolean isNot, final String source) {
        this.isNot = isNot;
        this.source = source;
    }

    @Override
    public boolean compare(final String str) {
        // Empty input returns isNot without calling startsWith, so a negated matcher accepts it
        // and a plain one rejects it.
        if (StringUtil.isEmpty(str)) {
            return isNot;
        }
        return isNot ? !str.startsWith(this.source) : str.startsWith(this.source);
    }

    @Override
    public StringBuilder toStrBuilder() {
        StringBuilder strBuilder = new StringBuilder();
        // The leading "!" marks negation in the text that ExtCompare nests inside its own.
        strBuilder.append(isNot ? "!" : "");
        strBuilder.append("startsWith(").append(source).append(")");
        return strBuilder;
    }

    @Override
    public String toString() {
        return toStrBuilder().toString();
    }

}
