package com.ixnodor.agent.common.util;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AgentUtil {

    /**
     * Joins the parts with the file separator and normalises it, so "/opt/agent" and
     * "/conf/common.ini" give "/opt/agent/conf/common.ini".
     */
    public static String path(String first, String... more) {
        File file = new File(first);
        for (String part : more) {
            file = new File(file, part);
        }
        return file.getPath();
    }

    /**
     * 程序启动路径 (the working directory the JVM was started in)
     */
    public static String getProcessPath() {
        return System.getProperty("user.dir");
    }

    public static <T> Set<T> set(T[] items) {
        return new HashSet<T>(Arrays.asList(items));
    }
}
