/*
 * Falls back to a default below a minimum: compareLong(5, 10, 30) returns 30, while
 * compareLong(10, 10, 30) returns 10.
 */
package com.ixnodor.agent.core.config;

public class ConfigUtil {

    public static long compareLong(final long val, final long min, final long def) {
        if (val < min) {
            return def;
        }
        return val;
    }
}
