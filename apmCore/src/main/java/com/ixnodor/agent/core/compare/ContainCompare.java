/*
 * Matcher that tests whether the input contains a fixed substring, optionally negated, and renders
 * itself as contains(x) or !contains(x).
 */
package com.ixnodor.agent.core.compare;

import com.ixnodor.agent.common.util.StringUtil;

public class ContainCompare implements ICompare {

    private boolean isNot = false;

    private String source;

    /**
     * 构造器
     *
     * @param source
     */
    protected ContainCompare(final String source) {
        this.source = source;
    }

    /**
     * 构造器
     *
     * @param isNot
     * @param source
     */
    protected ContainCompare(final boolean isNot, final String source) {
        this.isNot = isNot;
        this.source = source;
    }

    @Override
    public boolean compare(final String str) {
        // Empty input returns isNot without calling contains, so a plain matcher fails on it and a
        // negated one passes.
        if (StringUtil.isEmpty(str)) {
            return isNot;
        }
        return isNot ? !str.contains(this.source) : str.contains(this.source);
    }

    @Override
    public StringBuilder toStrBuilder() {
        StringBuilder strBuilder = new StringBuilder();
        // The leading "!" marks negation in the text that ExtCompare nests inside its own.
        strBuilder.append(isNot ? "!" : "");
        strBuilder.append("contains(").append(source).append(")");
        return strBuilder;
    }

    @Override
    public String toString() {
        return toStrBuilder().toString();
    }

}
