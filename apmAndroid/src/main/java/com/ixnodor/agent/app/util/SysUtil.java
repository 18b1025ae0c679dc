/*
 * Detects the host operating system from the os.name property and returns the user home directory,
 * adjusted for that system.
 */
package com.ixnodor.agent.app.util;

import java.io.File;

public class SysUtil {
    private static final int OS_LINUX = 1;
    private static final int OS_WINDOWS = 2;
    private static final int OS_MAC = 3;
    private static final int OS_OTHERS = 4;

    /**
     * get different home path of different operation system
     */
    public static String getSystemOSHome() {
        // On Linux and macOS a missing leading separator is added, so home becomes /home; Windows
        // and other paths are returned unchanged.
        int type = getCurrentOS();
        String path = System.getProperties().getProperty("user.home");
        switch (type) {
            case OS_LINUX:
                if (!path.startsWith(File.separator)) {
                    path = File.separator + path;
                }
                break;
            case OS_MAC:
                if (!path.startsWith(File.separator)) {
                    path = File.separator + path;
                }
                break;
            default:
        }
        return path;
    }

    public static String getSystemOSName() {
        return System.getProperty("os.name").toLowerCase();
    }

    public static int getCurrentOS() {
        String osname = getSystemOSName();
        // Checks run in order on the lowercased name: Mac OS X becomes mac os x, contains both mac
        // and os, and yields OS_MAC; a name matching none gives OS_OTHERS.
        if (osname.indexOf("linux") >= 0) {
            return OS_LINUX;
        } else if (osname.indexOf("windows") >= 0) {
            return OS_WINDOWS;
        } else if (osname.indexOf("mac") >= 0 && osname.indexOf("os") >= 0) {
            return OS_MAC;
        } else {
            return OS_OTHERS;
        }
    }
}
