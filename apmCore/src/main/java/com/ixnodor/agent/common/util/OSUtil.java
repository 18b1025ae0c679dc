package com.ixnodor.agent.common.util;

/**
 * Host OS as the server expects it.
 */
public class OSUtil {

    /**
     * @return 1 - linux；2 - windows；3 - aix (other systems count as 1)
     */
    public static int getHostType() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) {
            return 2;
        }
        return os.contains("aix") ? 3 : 1;
    }

    public static String getSysVersion() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version");
    }
}
