/*
 * Finds the agent's install directory by scanning the JVM class path for an entry containing
 * "apmAgent.jar" and taking the folder above its "lib" directory. The no-argument constructor runs
 * that lookup once through getRootPath(Pattern) and stores the result; the other constructor
 * stores a given path as is. getCurrentOS picks the class path separator, and getRootPath()
 * returns the stored value, which is null when no match was found.
 */
package com.ixnodor.agent.js.util;

import com.ixnodor.agent.common.util.StringUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取Agent安装路径
 * 不要在业务中使用
 *
 */
public class BaseDirResolver {
    /**
     * Matched with find, so the pattern may appear anywhere inside a class path entry; the dot is
     * a regex metacharacter, not a literal.
     */
    private static final Pattern ROOT_PATTERN = compile("apmAgent.jar");

    /**
     * operating system flags
     */
    public static final int OS_WINDOWNS = 1;
    public static final int OS_LINUX = 2;
    public static final int OS_MAC = 3;
    public static final int OS_OTHERS = 4;

    private String root = null;

    private static Pattern compile(String regex) {
        return Pattern.compile(regex);
    }

    /**
     * 使用class的路径初始化当前路径
     *
     * @param rootPath 完整路径
     *                 也是Jar包位置目录
     */
    public BaseDirResolver(String rootPath) {
        root = rootPath;
    }

    /**
     * 默认拿Agent的路径
     */
    public BaseDirResolver() {
        // Runs the class path scan at construction time; the result can be null.
        this(getRootPath(ROOT_PATTERN));
    }

    public String getRootPath() {
        return root;
    }

    /**
     * 通过root file匹配来得到跟目录
     *
     * @param pattern 匹配pattern, 通过agent包名来匹配，可能存在多个路径匹配
     * @return 匹配到的路径
     */
    private static String getRootPath(Pattern pattern) {
        String javaPath = System.getProperty("java.class.path");
        System.out.println("java path : " + javaPath);
        String split = ";";
        // Windows separates class path entries with ';' and the other systems with ':'.
        if (getCurrentOS() == OS_WINDOWNS) {
            split = ";";
        } else {
            split = ":";
        }
        String agentPath = null;
        // A class path with no separator is taken as a single entry and used without being matched
        // against the pattern.
        if (javaPath.indexOf(split) != -1) {
            String[] jarsPath = StringUtil.split(javaPath, split);
            for (int i = 0; i < jarsPath.length; i++) {
                Matcher matcher = pattern.matcher(jarsPath[i]);
                if (matcher.find()) {
                    agentPath = jarsPath[i];
                    break;
                }
            }
        } else {
            //java agent
            agentPath = javaPath;
        }

        if (null != agentPath) {
            // Turns every slash into the platform separator so the lastIndexOf below finds the
            // parent folder.
            if (!"/".equals(File.separator)) {
                agentPath = agentPath.replace("/", File.separator);
            } else {
                agentPath = agentPath.replace("\\", File.separator);
            }
            // Example on Linux: "/opt/agent/lib/apmAgent.jar" loses its file name to give
            // "/opt/agent/lib", then loses "lib" below to give "/opt/agent/", which keeps its
            // trailing separator.
            int index = agentPath.lastIndexOf(File.separator);
            if (index != -1) {
                agentPath = agentPath.substring(0, index);
            }
            if (agentPath.endsWith("lib")) {
                agentPath = agentPath.substring(0, agentPath.length() - "lib".length());
                return agentPath;
            }
        }
        // Reached when no entry matched or the jar's folder does not end with "lib".
        return null;
    }

    public static String getSystemOSName() {
        return System.getProperty("os.name").toLowerCase();
    }

    /**
     * Tests are ordered: "linux" first, then "windows", then "mac" together with "os", so "mac os
     * x" gives OS_MAC and anything else gives OS_OTHERS.
     */
    public static int getCurrentOS() {
        String osname = getSystemOSName();
        if (osname.indexOf("linux") >= 0) {
            return OS_LINUX;
        } else if (osname.indexOf("windows") >= 0) {
            return OS_WINDOWNS;
        } else if (osname.indexOf("mac") >= 0 && osname.indexOf("os") >= 0) {
            return OS_MAC;
        } else {
            return OS_OTHERS;
        }
    }
}
