/*
 * Finds the agent's home directory. The no-argument constructor first derives it from where the
 * loaded agent classes live. If that fails, it scans the JVM class path for an entry matching
 * apmAgent.jar. The other constructor takes the directory as given. The operating system, detected
 * from os.name, decides which class-path separator is used.
 */
package com.ixnodor.agent.main;

import com.ixnodor.agent.common.util.StringUtil;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseDirResolver {
  /**
   * The pattern is matched with find() against each class-path entry, so any entry containing this
   * text matches. The dot is a regex wildcard here.
   */
  private static final Pattern ROOT_PATTERN = compile("apmAgent.jar");
  private static final String AGENT_JAR_STR = "apmAgent.jar";
  private static final String AGENT_PATH_START_STR = "file:";
  public static final int OS_WINDOWNS = 1;
  public static final int OS_LINUX = 2;
  public static final int OS_MAC = 3;
  public static final int OS_OTHERS = 4;

  private static Pattern compile(String regex) {
    return Pattern.compile(regex);
  }

  private String root = null;

  public BaseDirResolver(String rootPath) {
    this.root = rootPath;
  }

  public BaseDirResolver() {
    this.root = getJavaAgentRootPath();
  }

  public String getRootPath() {
    return root;
  }

  /**
   * 获取agent的根目录;
   *
   * @return 根目录;
   */
  private static String getRootPath(Pattern pattern) {
    String javaPath = System.getProperty("java.class.path");
    System.out.println("java path : " + javaPath);

    //获取路径分隔符
    String split = ";";

    if (getCurrentOS() == OS_WINDOWNS) {
      split = ";";
    } else {
      split = ":";
    }

    String agentPath = null;
    // A class path with no separator is one entry, and that entry is taken as the agent jar
    // without matching. With several entries the first one the pattern finds wins, and agentPath
    // stays null if none matches.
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
      if (!"/".equals(java.io.File.separator))//windows
        agentPath = agentPath.replace("/", java.io.File.separator);
      else
        agentPath = agentPath.replace("\\", java.io.File.separator);

      // Strips the file name, then a trailing lib directory. For example,
      // /opt/agent/lib/apmAgent.jar becomes /opt/agent/lib and then /opt/agent/, keeping its
      // trailing separator. Any directory not ending in lib yields null.
      int index = agentPath.lastIndexOf(java.io.File.separator);
      if (index != -1) {
        agentPath = agentPath.substring(0, index);
      }

      if (agentPath.endsWith("lib")) {
        agentPath = agentPath.substring(0, agentPath.length() - "lib".length());
        return agentPath;
      }
    }
    return null;
  }

  /**
   * 获取agent的路径;
   */
  private static String getJavaAgentRootPath() {
    String originClassPath = IxnodorAPMInit.class.getResource("").getPath();
    if (originClassPath != null && originClassPath.lastIndexOf("!") != -1) {
      int startIndex = originClassPath.startsWith(AGENT_PATH_START_STR) ? AGENT_PATH_START_STR.length() : 0;
      // Cuts the path at the last '!' and drops a leading file: prefix and the jar name's length.
      // For example, file:/opt/agent/lib/apmAgent.jar!/com/ixnodor/agent/main/ gives
      // /opt/agent/lib/. The parent of that, /opt/agent, is returned.
      originClassPath = originClassPath.substring(startIndex, originClassPath.lastIndexOf("!") - AGENT_JAR_STR.length());
      File file = new File(originClassPath);
      if (file.exists())
        return file.getParent();
    }
    // Reached when the resource path has no '!' or the derived directory does not exist.
    return getRootPath(ROOT_PATTERN);
  }

  /**
   * 获取当前操作系统的类型。
   *
   * @return 操作系统名称。
   */
  public static String getSystemOSName() {
    return System.getProperty("os.name").toLowerCase();
  }

  /**
   * 检查当前操作系统类型。
   *
   * @return 当前系统的类型。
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
