/*
 * Reads the SmartAgent flag and home directory from Properties and derives the path of
 * conf/common.ini under that home, normalising slashes to the platform separator first. The three
 * getters return the stored flag, home and derived path, and toString renders them for logging
 * when IxnodorLogger.isLogLevel(4L) holds.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;

import java.io.File;
import java.util.Properties;

public class ConfigSmartAgentModel extends AbstractBaseConfig implements IConfigBase {

    // 是否是SmartAgent模式
    private boolean smartAgentEnable = false;
    // SmartAgent容器id
    private String smartContainerId;
    // SmartAgent的根目录，非SmartAgent模式时值为null
    private String smartAgentHome = null;
    // SmartAgent的配置路径，非SmartAgent模式时值为null
    private String smartAgentConfigPath = null;

    public ConfigSmartAgentModel() {
    }

    @Override
    public void resetConfig(Properties props) {
        try {
            this.smartAgentEnable = boolCfg(props, "CW_SMARTAGENT", false);
            this.smartAgentHome = stringCfg(props, "CW_SMARTAGENT_HOME", null);
            // Cleared first so that when the home key is absent, a path from an earlier reset does
            // not remain; the path is derived whenever a home is present, independent of the
            // enable flag.
            this.smartAgentConfigPath = null;
            if (this.smartAgentHome != null) {
                // Separators of the other style are rewritten to the platform one and a single
                // trailing separator is dropped, e.g. C:/agent/ on Windows becomes C:\agent and
                // then C:\agent\conf\common.ini, while /opt/agent\ on Unix becomes /opt/agent.
                if ("\\".equals(File.separator)) {
                    this.smartAgentHome = this.smartAgentHome.replace("/", File.separator);
                } else if ("/".equals(File.separator)) {
                    this.smartAgentHome = this.smartAgentHome.replace("\\", File.separator);
                }

                if (this.smartAgentHome.endsWith(File.separator)) {
                    this.smartAgentHome = this.smartAgentHome.substring(0, this.smartAgentHome.length() - 1);
                }

                this.smartAgentConfigPath = this.smartAgentHome + File.separator + "conf" + File.separator + "common.ini";
            }
        } catch (Exception e) {
            log.error("Exception : ", e);
        }
    }

    public boolean isSmartAgentEnable() {
        return this.smartAgentEnable;
    }

    public String getSmartAgentHome() {
        return this.smartAgentHome;
    }

    public String getSmartAgentConfigPath() {
        return this.smartAgentConfigPath;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (IxnodorLogger.isLogLevel(4L)) {
            stringBuilder
                    .append("\r\n")
                    .append("smartAgentEnable              = [").append(this.smartAgentEnable).append("] ----（是否是SmartAgent模式，默认：false）\r\n")
                    .append("smartAgentHome                = [").append(this.smartAgentHome).append("] ----（SmartAgent的根目录，非SmartAgent模式时值为null）\r\n")
                    .append("smartAgentConfigPath          = [").append(this.smartAgentConfigPath).append("] ----（SmartAgent的配置目录，非SmartAgent模式时值为null）\r\n");
        }

        return stringBuilder.toString();
    }
}
