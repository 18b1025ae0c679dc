/*
 * Works out the agent's root directory and classifies the host operating system. The no-argument
 * constructor first takes the location of the jar holding IxnodorBootstrap from its class resource
 * URL and returns that jar's parent directory. If that fails, it scans java.class.path for an
 * entry matching ROOT_PATTERN, drops the file name and then a trailing "lib" directory.
 * getCurrentOS turns the os.name property into one of the OS_* codes, and the classpath scan uses
 * that code to choose the path separator.
 */
package com.ixnodor.agent.core;

import com.ixnodor.agent.common.util.StringUtil;

import java.io.File;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Agent directory resolution
 *
 */
public class BaseDirResolver {

    /**
     * Used as a regular expression, so the "." matches any character and the match may fall
     * anywhere inside a classpath entry.
     */
    private static final Pattern ROOT_PATTERN = compile("apmCore.jar");
    /**
     * Only the length of this name is used: that many characters are cut before the "!" of the jar
     * URL, whatever the jar is actually called.
     */
    private static final String AGENT_JAR_STR = "apmAgent.jar";
    private static final String AGENT_PATH_START_STR = "file:";
    public static final int OS_WINDOWNS = 1;
    public static final int OS_LINUX = 2;
    public static final int OS_MAC = 3;
    public static final int OS_OTHERS = 4;
    private String root = null;

    private static Pattern compile(String regex) {
        return Pattern.compile(regex);
    }

    /**
     * The given path is stored as it is, with no check or normalisation.
     */
    public BaseDirResolver(final String rootPath) {
        this.root = rootPath;

    }

    public BaseDirResolver() {
        this.root = BaseDirResolver.getJavaAgentRootPath();
    }

    public String getRootPath() {
        return root;
    }

    /**
     * Example on Linux: a classpath of "/opt/agent/lib/apmCore.jar:/app/app.jar" is split on ":",
     * the first entry matches, and the result is "/opt/agent/" with its trailing separator kept.
     * Returns null if no entry matches or the jar's directory is not named "lib".
     */
    private static String getRootPath(Pattern pattern) {
        
        String javaPath = System.getProperty("java.class.path");
        System.out.println("java path : "+javaPath);

        String split = ";";
        // Code 1 is OS_WINDOWNS, where classpath entries are separated by ";"; every other system
        // uses ":".
        if (BaseDirResolver.getCurrentOS() == 1) {
            split = ";";
        } else {
            split = ":";
        }
        String agentPath = null;
        // With a single classpath entry there is nothing to split, and that entry is used without
        // checking it against the pattern.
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
            agentPath = javaPath;
        }
        if (agentPath != null) {
            //Compatible with cross platform characters: "/", windows: "\"
            if(!"/".equals(File.separator)) {
                // Separators are unified first so that lastIndexOf(File.separator) below finds the
                // last directory boundary.
                agentPath = agentPath.replace("/", File.separator);
            }else {
                agentPath = agentPath.replace("\\", File.separator);
            }

            // Cuts off the jar file name, leaving its directory.
            int index = agentPath.lastIndexOf(File.separator);
            if (index

                    != -1) {
                agentPath = agentPath.substring(0,
                        index
                );
            }
            // Only a directory ending in "lib" is accepted; any other layout gives null rather
            // than a guessed root.
            if (agentPath.endsWith("lib")) {
                // Only the trailing "lib" directory is stripped
                agentPath = agentPath.substring(0, agentPath.length() - "lib".length());

            } else {
                return null;
            }
            return agentPath;
        }

        return null;
    }

    /**
     * Dynamically search for the classpath agent jar package directory
     *
     * @return java agent root path
     */
    private static String getJavaAgentRootPath() {
        URL originUrl = IxnodorBootstrap.class.getResource("");
        String originClassPath = originUrl != null ? originUrl.getPath() : null;
        if (originClassPath != null) {
            // Example: "file:/opt/agent/lib/apmAgent.jar!/com/ixnodor/agent/core/" starts at 5,
            // and the end index stops 12 characters before "!", giving "/opt/agent/lib/". Its
            // parent, "/opt/agent", is returned.
            int startIndex = originClassPath.startsWith(AGENT_PATH_START_STR) ? AGENT_PATH_START_STR.length() : 0;
            int endIndex = originClassPath.lastIndexOf("!") - AGENT_JAR_STR.length();
            // With no "!" (class not loaded from a jar), lastIndexOf gives -1, the end index goes
            // negative, and the classpath scan is used instead.
            if (endIndex >= startIndex) {
                originClassPath = originClassPath.substring(startIndex, endIndex);
                File file = new File(originClassPath);
                if (file.exists()) {
                    return file.getParent();
                }
            }
        }
        // Falls back to scanning the classpath when the jar location cannot be resolved or does not exist on disk.
        return getRootPath(ROOT_PATTERN);
    }

    public static String getSystemOSName() {
        return System.getProperty("os.name").toLowerCase();
    }

    public static int getCurrentOS() {
        String osname = getSystemOSName();

        // Linux is tested before Windows. Mac needs both "mac" and "os" in the lowercased name, as
        // in "mac os x"; anything else is OS_OTHERS.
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
