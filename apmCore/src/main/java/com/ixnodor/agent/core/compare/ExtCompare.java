/*
 * Compound matcher that holds child matchers joined by AND or OR, with optional negation of the
 * combined result. Evaluation is handed to CompareFactory.compare, and toStrBuilder nests each
 * child's text, so compounds can contain other compounds.
 */
package com.ixnodor.agent.core.compare;

import java.util.List;

public class ExtCompare implements ICompare {

    private boolean isAnd = true;

    private boolean isNot = false;

    private List<ICompare> compareList;

    /**
     * 构造器
     *
     * @param compareList
     */
    protected ExtCompare(final List<ICompare> compareList) {
        this.compareList = compareList;
    }

    /**
     * 构造器
     *
     * @param isAnd
     * @param compareList
     */
    protected ExtCompare(final boolean isAnd, final List<ICompare> compareList) {
        this.isAnd = isAnd;
        this.compareList = compareList;
    }

    /**
     * 构造器
     *
     * @param isAnd
     * @param isNot
     * @param compareList
     */
    protected ExtCompare(final boolean isAnd, final boolean isNot, final List<ICompare> compareList) {
        this.isAnd = isAnd;
        this.isNot = isNot;
        this.compareList = compareList;
    }

    @Override
    public boolean compare(final String str) {
        // A null or empty list makes CompareFactory.compare return false, which isNot then turns
        // into true.
        return isNot ? !CompareFactory.compare(str, isAnd, compareList) : CompareFactory.compare(str, isAnd, compareList);
    }

    @Override
    public StringBuilder toStrBuilder() {
        String symbol = isAnd ? " && " : " || ";
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(isNot ? "!" : "");
        strBuilder.append("(");
        for (ICompare compare : compareList) {
            strBuilder.append(compare.toStrBuilder()).append(symbol);
        }
        // Cuts off the separator appended after the last child. Example: "(startsWith(a.) &&
        // !contains(b) && " becomes "(startsWith(a.) && !contains(b)". This relies on the list
        // having at least one child, which CompareFactory.extCompare ensures.
        strBuilder.setLength(strBuilder.length() - symbol.length());
        strBuilder.append(")");
        return strBuilder;
    }

    @Override
    public String toString() {
        return toStrBuilder().toString();
    }

}
