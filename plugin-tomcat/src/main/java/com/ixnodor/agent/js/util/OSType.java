/*
 * Integer codes for operating system families, returned and compared by FilePathUtil.getCurrentOS.
 */
package com.ixnodor.agent.js.util;

/**
 * 系统类型
 *
 */
public class OSType {
	/**
     * operating system flags
     */
    public static final int OS_WINDOWNS = 1;
    public static final int OS_LINUX = 2;
    public static final int OS_MAC = 3;
    public static final int OS_OTHERS = 4;
}
