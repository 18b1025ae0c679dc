/*
 * Derives the agent's directory layout from the agentRootPath system property and, when SmartAgent
 * mode is on, from SmartAgent keys in the Properties. resetConfig normalises the root to the
 * platform separator, builds the plugin, conf, lib and log paths beneath it, chooses the log
 * directory and hands it to the native layer. resolvePlugins reads the plugin path set there, so
 * it needs a prior successful resetConfig. The getters return the computed strings.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.core.PluginSetupConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * <p>
 * 目录配置模型
 * <p>
 * ========================================================================
 * project agent
 * <p>
 * ========================================================================
 */
public class ConfigPathModel extends AbstractBaseConfig implements IConfigBase {

    /**
     * Agent根路径（生成、解析URL）
     */
    private String  agentRootDir;

    /**
     * Agent日志文件路径（生成）
     */
    private String   agentLogDir;

    /**
     * 插件目录（日志解析）
     */
    private String   agentPluginDir;

    /**
     * LIB目录（日志解析）
     */
    private String   agentLibDir;

    /**
     * 配置文件所在目录
     */
    private String   agentConfigDir;

    /**
     * 配置文件路径（配置解析）
     */
    private String   agentConfigFilePath;

    /**
     * 阿里SmartAgent配置项
     * SmartAgent目录
     */
    private String smartAgentHome = null;


    /**
     * 阿里SmartAgent配置项
     * COMMON INI配置文件
     */
    private String smartAgentConfigPath = null;


    public ConfigPathModel() {
    }

    @Override
    public void resetConfig(Properties p) {
        try {

            // The root comes from a JVM system property, not from p. If the property is absent,
            // agentRootDir becomes null, the replace call below throws, the catch logs it, and the
            // other path fields keep their previous values.
            agentRootDir = System.getProperty("agentRootPath");
            // 父绝对路径不带后缀
            if ("\\".equals(File.separator)){
                agentRootDir = agentRootDir.replace("/", File.separator);
            }else if("/".equals(File.separator)){
                agentRootDir = agentRootDir.replace("\\", File.separator);
            }
            if (agentRootDir.endsWith(File.separator)) {
                agentRootDir = agentRootDir.substring(0, agentRootDir.length() - 1);
            }

            agentPluginDir = agentRootDir + File.separator + "plugins";
            agentConfigDir = agentRootDir + File.separator + "conf";
            agentLibDir = agentRootDir + File.separator + "lib";
            agentConfigFilePath = agentConfigDir + File.separator + "agent.properties";

            /*************************** 获取日志目录开始 *******************************/
            agentLogDir = agentRootDir + File.separator + "logs";
            // 获取SmartAgent配置
            boolean smartAgentEnable = boolCfg(p, "CW_SMARTAGENT", false);
            // The default root/logs directory stays in place unless CW_SMARTAGENT is true. When it
            // is false, smartAgentHome and smartAgentConfigPath are not touched: they stay null on
            // a first call and otherwise keep what an earlier call set.
            if (smartAgentEnable) {
                smartAgentHome = stringCfg(p, "CW_SMARTAGENT_HOME", null);
                // The home path gets the same normalisation as the root. For example, /opt/sa/
                // becomes /opt/sa, its config file becomes /opt/sa/conf/common.ini, and without
                // CW_AGENT_LOGDIR the log directory becomes /opt/sa/logs/java.
                if (smartAgentHome != null) {
                    if ("\\".equals(File.separator)){
                        smartAgentHome = smartAgentHome.replace("/", File.separator);
                    }else if("/".equals(File.separator)){
                        smartAgentHome = smartAgentHome.replace("\\", File.separator);
                    }
                    if (smartAgentHome.endsWith(File.separator)) {
                        smartAgentHome = smartAgentHome.substring(0, smartAgentHome.length() - 1);
                    }

                    smartAgentConfigPath = smartAgentHome + File.separator + "conf" + File.separator + "common.ini";
                }

                if (smartAgentHome == null) {
                    // 未配置SmartAgent目录，则日志目录为默认目录
                    agentLogDir = agentRootDir + File.separator + "logs";
                } else {
                    // 设置日志目录
                    String smartLogDir = stringCfg(p, "CW_AGENT_LOGDIR", null);
                    // A configured CW_AGENT_LOGDIR is used exactly as given, with no separator
                    // conversion and no trailing separator removal.
                    if (smartLogDir != null) {
                        // 如果配置了日志目录，则使用配置的目录
                        agentLogDir = smartLogDir;
                    } else {
                        // 默认使用SmartAgent目录下面的logs/java目录做日志目录
                        agentLogDir = smartAgentHome + File.separator + "logs" + File.separator + "java";
                    }
                }

            }
            /*************************** 获取日志目录结束 *******************************/

            NativeUtil.commonNativeImpl.setLogPath(agentLogDir, agentLogDir.length());
        } catch (Exception e) {
            // Any failure, including a null root or an error from the native call, is only logged.
            // Fields assigned before the failure hold their new values, and later ones keep their
            // old values.
            log.error("Exception : ", e);
        }
    }

    /**
     * 获取插件目录下的jar包
     * @return 插件
     */
    public URL[] resolvePlugins() {
        // A missing path or a path that is not a directory is logged and yields an empty array,
        // not an exception.
        File file = new File(agentPluginDir);
        if (!file.exists()) {
            log.warn(file + " not found");
            return new URL[] {};
        } else if (!file.isDirectory()) {
            log.warn(file + " is not a directory");
            return new URL[] {};
        } else {
            File[] jars = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar") && !PluginSetupConfig.excludePlugins(name);
                }
            });
            // listFiles returns null when the directory cannot be listed, and isEmpty treats that
            // the same as finding no jars.
            if (isEmpty(jars)) {
                return new URL[] {};
            } else {
                URL[] urls = new URL[jars.length];

                // All URLs are built before any is logged. One malformed URL aborts the whole call
                // with a RuntimeException, so no partial array is returned.
                try {
                    for(int i = 0; i < jars.length; ++i) {
                        urls[i] = jars[i].toURI().toURL();
                    }
                } catch (MalformedURLException e) {
                    throw new RuntimeException("Fail to load plugin jars", e);
                }

                for (File pluginJar : jars) {
                    log.info("Found plugins: " + pluginJar.getPath());
                }
                return urls;
            }
        }
    }

    /**
     * 判断目录下是否有插件存在
     * @param files 文件
     * @return      是否不含插件
     */
    private boolean isEmpty(File[] files) {
        return files == null || files.length == 0;
    }

    public String getAgentRootDir() {
        return agentRootDir;
    }

    public String getAgentLogDir() {
        return agentLogDir;
    }

    public String getAgentPluginDir() {
        return agentPluginDir;
    }

    public String getAgentLibDir() {
        return agentLibDir;
    }

    public String getAgentConfigDir() {
        return agentConfigDir;
    }

    public String getAgentConfigFilePath() {
        return agentConfigFilePath;
    }

    public String getSmartAgentHome() {
        return smartAgentHome;
    }

    public String getSmartAgentConfigPath() {
        return smartAgentConfigPath;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        // Below log level 4 this returns an empty string, and that empty string is what refresh
        // logs.
        if(IxnodorLogger.isLogLevel(4L)) {
            sb.append("\r\n");
            sb.append("agentRootDir                  = [" + agentRootDir + "] ----（JavaAgent根目录）" + "\r\n");
            sb.append("agentLogDir                   = [" + agentLogDir + "] ----（JavaAgent Log日志跟目录）" + "\r\n");
            sb.append("agentPluginDir                = [" + agentPluginDir + "] ----（JavaAgent Plugin目录）" + "\r\n");
            sb.append("agentLibDir                   = [" + agentLibDir + "] ----（JavaAgent Lib目录）" + "\r\n");
            sb.append("agentConfigDir                = [" + agentConfigDir + "] ----（JavaAgent配置目录）" + "\r\n");
            sb.append("agentConfigFilePath           = [" + agentConfigFilePath + "] ----（JavaAgent配置文件路径）" + "\r\n");

            sb.append("smartAgentHome                = [" + smartAgentHome + "] ----（SmartAgent根目录）" + "\r\n");
            sb.append("smartAgentConfigPath          = [" + smartAgentConfigPath + "] ----（SmartAgent配置文件路径）" + "\r\n");
        }
        return sb.toString();
    }
}
