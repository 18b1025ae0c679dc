/*
 * Loads the SmartAgent properties file into the properties shared through AbstractConfig. It
 * copies three keys to the names the agent reads elsewhere: DataServer to SendDomain, ConfigServer
 * to ConfigDomain and License to LicenseKey. The path comes from the parse argument or, failing
 * that, from setSmartAgentConfigPath, and refresh hands off to AgentConfig.
 */
package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.util.AgentUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * SmartAgent的配置文件
 */
public class SmartAgentConfigImpl extends AbstractConfig {

    private String smartAgentConfigPath = null;

    private volatile static SmartAgentConfigImpl instance;

    public static SmartAgentConfigImpl getInstance() {
        if (instance == null) {
            synchronized (SmartAgentConfigImpl.class) {
                if (instance == null) {
                    instance = new SmartAgentConfigImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void parse(Object obj) {
        // A non-null argument wins over the stored path; with neither, the properties are left as
        // they are.
        String configPath = smartAgentConfigPath;
        if (obj != null) {
            configPath = AgentUtil.path(obj.toString());
        }
        if (configPath == null) {
            return;
        }
        // Properties.load adds and overwrites keys but never removes them, so a key dropped from
        // the file keeps its earlier value.
        loadProperties(getProperties(), configPath);

        // Each source key stays in place beside its copy.
        String sendDomain = getProperties().getProperty("DataServer", null);
        if (sendDomain != null) {
            getProperties().setProperty("SendDomain", sendDomain);
        }

        String configDomain = getProperties().getProperty("ConfigServer", null);
        if (configDomain != null) {
            getProperties().setProperty("ConfigDomain", configDomain);
        }

        String licenseKey = getProperties().getProperty("License", null);
        if (licenseKey != null) {
            getProperties().setProperty("LicenseKey", licenseKey);
        }

        log.info("SmartAgent Config = [%s]", getProperties().toString());
    }

    @Override
    public void refresh() {
        AgentConfig.getInstance().refresh();
    }

    /**
     * 读取配置
     *
     * @param props
     * @param defaultPath
     */
    private void loadProperties(Properties props, String defaultPath) {
        if (defaultPath == null || defaultPath.equals("")) {
            return;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(defaultPath);
            props.load(is);
            is.close();
        } catch (Exception ex) {
            // A missing or unreadable file is only logged, so parse still copies whatever matching
            // keys were already present.
            log.error("Exception loading default property file : ", ex);
        } catch (Error ex) {
            log.error("Error loading default property file : ", ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                    is = null;
                }
            } catch (Exception ex) {
                log.error("Error closing default property file : ", ex);
            }
        }
    }

    /**
     * 设置SmartAgent的配置文件路径
     *
     * @param smartAgentHome
     */
    public void setSmartAgentConfigPath(String smartAgentHome) {
        if (smartAgentHome == null) {
            smartAgentConfigPath = null;
        } else {
            // The file is conf/common.ini under the given home; a null home clears the path, so a
            // later parse without an argument does nothing.
            smartAgentConfigPath = AgentUtil.path(smartAgentHome, File.separator + "conf" + File.separator + "common.ini");
        }
    }

    @Override
    public void reset() {
        instance = null;

    }

}
