/*
 * Builds string matchers and evaluates them. analysis splits a semicolon-separated pattern string,
 * and getCompare classifies each piece by its shape into a contains, prefix or exact-equals
 * matcher. The explicit factory methods build a chosen kind directly. extCompare joins several
 * matchers into one ExtCompare with AND or OR, and ExtCompare calls back into the static compare
 * methods to evaluate its children. Blank patterns and empty groups give null rather than a
 * matcher, and evaluating a null matcher gives false.
 */
package com.ixnodor.agent.core.compare;

import com.ixnodor.agent.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public final class CompareFactory {

    private CompareFactory() {
    }

    /**
     * Returns null, not an empty list, when the input is blank or no piece yields a matcher; blank
     * pieces are dropped. Example: "org.demo.;Proxy;org.demo.Main" gives a prefix matcher, a
     * contains matcher and an equals matcher, in that order.
     */
    public static List<ICompare> analysis(String path) {
        if (StringUtil.isBlank(path)) {
            return null;
        }
        List<ICompare> compareList = new ArrayList<ICompare>();
        String[] paths = StringUtil.split(path, ";");
        for (String str : paths) {
            ICompare compare = getCompare(str);
            if (compare != null) {
                compareList.add(compare);
            }
        }
        return compareList.isEmpty() ? null : compareList;
    }

    public static ICompare getCompare(final String path) {
        return getCompare(false, path);
    }

    /**
     * Chooses the kind from the pattern's shape, checked in this order: a leading dot or
     * underscore means contains, a trailing dot means prefix, no dot at all means contains,
     * anything else means equals. Examples: ".Servlet" gives contains, "org.demo." gives prefix,
     * "Proxy" gives contains, and "org.demo.Main" gives equals. isNot negates whichever kind is
     * built.
     */
    public static ICompare getCompare(final boolean isNot, final String path) {
        if (StringUtil.isBlank(path)) {
            return null;
        }
        if (path.startsWith(".") || path.startsWith("_")) {
            return new ContainCompare(isNot, path);
        }
        if (path.endsWith(".")) {
            return new StartWithCompare(isNot, path);
        }
        if (path.indexOf(".") == -1) {
            return new ContainCompare(isNot, path);
        } else {
            return new EqualsCompare(isNot, path);
        }
    }

    public static ICompare startWithCompare(final String path) {
        return startWithCompare(false, path);
    }

    public static ICompare containCompare(final String path) {
        return containCompare(false, path);
    }

    public static ICompare equalsCompare(final String path) {
        return equalsCompare(false, path);
    }

    public static ICompare startWithCompare(final boolean isNot, final String path) {
        if (StringUtil.isBlank(path)) {
            return null;
        }
        return new StartWithCompare(isNot, path);
    }

    public static ICompare containCompare(final boolean isNot, final String path) {
        if (StringUtil.isBlank(path)) {
            return null;
        }
        return new ContainCompare(isNot, path);
    }

    public static ICompare equalsCompare(final boolean isNot, final String path) {
        if (StringUtil.isBlank(path)) {
            return null;
        }
        return new EqualsCompare(isNot, path);
    }

    public static ICompare extCompare(final ICompare... compares) {
        return extCompare(true, compares);
    }

    public static ICompare extCompare(final boolean isAnd, final ICompare... compares) {
        return extCompare(isAnd, false, compares);
    }

    public static ICompare extCompare(final List<ICompare> compareList) {
        return extCompare(true, compareList);
    }

    public static ICompare extCompare(final boolean isAnd, final List<ICompare> compareList) {
        return extCompare(isAnd, false, compareList);
    }

    /**
     * Null entries are dropped. A null array, or one holding only nulls, gives null, so this
     * method never builds an ExtCompare with an empty list.
     */
    public static ICompare extCompare(final boolean isAnd, final boolean isNot, final ICompare... compares) {
        if (compares == null) {
            return null;
        }
        List<ICompare> compareList = new ArrayList<ICompare>(compares.length);
        for (ICompare compare : compares) {
            if (compare != null) {
                compareList.add(compare);
            }
        }
        if (compareList.isEmpty()) {
            return null;
        }
        return new ExtCompare(isAnd, isNot, compareList);
    }

    /**
     * Copies the non-null entries into a new list, so later changes to the caller's list do not
     * reach the built matcher.
     */
    public static ICompare extCompare(final boolean isAnd, final boolean isNot, final List<ICompare> compareList) {
        if (compareList == null || compareList.isEmpty()) {
            return null;
        }
        List<ICompare> compareListTmp = new ArrayList<ICompare>(compareList.size());
        for (ICompare compare : compareList) {
            if (compare == null) {
                continue;
            }
            compareListTmp.add(compare);
        }
        if (compareListTmp.isEmpty()) {
            return null;
        }
        return new ExtCompare(isAnd, isNot, compareListTmp);
    }

    public static boolean compare(final String str, final ICompare compare) {
        return compare == null ? false : compare.compare(str);
    }

    public static boolean compare(final String str, final List<ICompare> compareList) {
        return compare(str, true, compareList);
    }

    public static boolean compare(final String str, final ICompare... compares) {
        return compare(str, true, compares);
    }

    /**
     * A null or empty list gives false in both modes. AND stops at the first matcher that fails
     * and OR at the first that passes. A null element counts as failing, because compare(str,
     * null) is false.
     */
    public static boolean compare(final String str, final boolean isAnd, final List<ICompare> compareList) {
        if (compareList == null || compareList.isEmpty()) {
            return false;
        }
        if (isAnd) {
            for (ICompare compare : compareList) {
                if (!compare(str, compare)) {
                    return false;
                }
            }
            return true;
        } else {
            for (ICompare compare : compareList) {
                if (compare(str, compare)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Unlike the list form, an empty non-null array skips the loop, so it gives true in AND mode
     * and false in OR mode.
     */
    public static boolean compare(final String str, final boolean isAnd, final ICompare... compares) {
        if (compares == null) {
            return false;
        }
        if (isAnd) {
            for (ICompare compare : compares) {
                if (!compare(str, compare)) {
                    return false;
                }
            }
            return true;
        } else {
            for (ICompare compare : compares) {
                if (compare(str, compare)) {
                    return true;
                }
            }
            return false;
        }
    }

}
