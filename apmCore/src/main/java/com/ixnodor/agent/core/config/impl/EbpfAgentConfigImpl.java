/*
 * Loads the eBPF agent's properties file into the shared properties held by the base config,
 * through one lazily created singleton. parse picks a path, reads the file with loadProperties,
 * then copies the ConfigServer value into ConfigDomain. refresh hands off to the main agent
 * config. reset drops the singleton so the next getInstance builds a fresh one.
 */
package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.util.AgentUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class EbpfAgentConfigImpl extends AbstractConfig {
    private String ebpfAgentConfigPath = null;

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile EbpfAgentConfigImpl instance = null;

    public static EbpfAgentConfigImpl getInstance() {
        if (instance == null) {
            synchronized (EbpfAgentConfigImpl.class) {
                if (instance == null) {
                    instance = new EbpfAgentConfigImpl();
                }
            }
        }
        return instance;
    }

    /**
     * 配置解析
     */
    @Override
    public void parse(Object obj) {
        String configPath = ebpfAgentConfigPath;
        if(obj != null){
            // An argument overrides the stored path; with a null argument and no stored path,
            // parse returns without touching the properties.
            configPath = AgentUtil.path(obj.toString());
        }
        if(configPath == null){
            return;
        }

        loadProperties(getProperties(), configPath);
        //统一配置域名
        String configDomain = getProperties().getProperty("ConfigServer", null);
        if(configDomain != null){
            // Copying means a file with ConfigServer=a ends with ConfigDomain=a, replacing any
            // ConfigDomain the file itself set.
            getProperties().setProperty("ConfigDomain", configDomain);
        }

        log.info("EbpfAgent Config = [%s]", getProperties().toString());
    }

    @Override
    public void refresh() {
        AgentConfig.getInstance().refresh();
    }

    /**
     * 加载属性配置文件
     *
     * @param props       配置文件内容
     * @param defaultPath 文件路径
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
            // Failures are only logged, so props keep whatever was loaded before the failure and
            // parse carries on.
            log.error("Exception loading default property file : ", ex);
        } catch (Error ex) {
            log.error("Error loading default property file : ", ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    log.error("Error closing default property file : ", ex);
                }
            }
        }
    }

    @Override
    public void reset() {
        instance = null;
    }
}
