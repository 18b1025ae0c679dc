/*
 * Builds the local configuration by loading property layers into one Properties object: bundled
 * defaults from the classpath, then a user file, then loadOtherProperties. Because each layer
 * loads into the same map, keys in later layers override earlier ones. The user file path is the
 * argument given to parse or, failing that, the path derived by setAgentConfigPath from the agent
 * home. Load failures are logged rather than thrown, so a missing user file still leaves the
 * defaults in place. refresh hands off to AgentConfig.
 */
package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.util.AgentUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.config.AgentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 本地配置信息
 *
 */
public class LocalConfigImpl extends AbstractConfig {

    /**
     * 默认配置文件路径
     */
    public static final String DEFAULT_CONF_PATH = "/com/ixnodor/agent/core/agent.properties";
    /**
     * Full path of the user configuration file, set through setAgentConfigPath; null means only
     * the defaults are loaded.
     */
    private String agentConfigPath = null;
    /**
     * 配置文件名称
     */
    private static final String CONFIG_NAME = "agent.properties";

    private static volatile LocalConfigImpl instance;

    public static LocalConfigImpl getInstance() {
        if (instance == null) {
            synchronized (LocalConfigImpl.class) {
                if (instance == null) {
                    instance = new LocalConfigImpl();
                }
            }
        }
        return instance;
    }


    /**
     * The result replaces the stored properties as a whole, so each parse starts again from the
     * defaults.
     */
    @Override
    public void parse(Object obj) {
        Properties properties = new Properties();
        String confPath = this.agentConfigPath;
        // An explicit argument, such as the path passed by LocalConfigMonitorImpl, takes priority
        // over the stored path.
        if (obj != null) confPath = obj.toString();
        //加载默认配置文件，以便各种非空判断
        loadProperties(properties, DEFAULT_CONF_PATH, true);
        //加载用户的配置文件，覆盖相应的配置
        if (confPath != null) {
            // Loaded from the file system after the defaults, so any key present in both files
            // takes the user file's value.
            loadProperties(properties, confPath, false);
        }
        //加载其他数据，注意：其他数据可能会盖住配置文件当中的属性
        loadOtherProperties(properties);

        // Stored only after all layers are merged, so the stored properties are always a finished
        // set.
        setProperties(properties);
        log.info("Local Config = [%s]", getProperties().toString());
    }


    /**
     * 加载配置文件
     */
    private void loadProperties(Properties props, String defaultPath, boolean isDefault) {
        // Get URL or File absolute path for configuration file
        if (defaultPath != null && !defaultPath.equals("")) {
            // The default path is read from the classpath relative to AgentInstance, and any other
            // path is opened as a file. A missing resource gives a null stream, which makes load
            // throw; that exception is caught and logged.
            InputStream is = null;
            try {
                // 默认配置从类路径读取，用户配置从文件读取
                if (isDefault)
                    is = AgentInstance.class.getResourceAsStream(defaultPath);
                else
                    is = new FileInputStream(defaultPath);

                // Keys read here are added to props on top of any earlier layer.
                props.load(is);
                is.close();
            } catch (Exception ex) {
                // Exceptions and Errors are both logged and swallowed, so parse continues with
                // whatever was loaded before the failure.
                log.error("Exception loading default property file : ", ex);
            } catch (Error ex) {
                log.error("Error loading default property file : ", ex);
            } finally {
                try {
                    // Closes the stream when load threw before the explicit close above ran.
                    if (is != null) is.close();
                } catch (Exception ex) {
                    log.error("Error closing default property file : ", ex);
                }
            }
        }
    }


    private void loadOtherProperties(Properties props) {
    }


    /**
     * 调节配置，获取最新的代理配置文件
     */
    @Override
    public void refresh() {
        AgentConfig.getInstance().refresh();
    }



    /**
     * 设置javaagent的getHome
     */
    public void setAgentConfigPath(String javaAgentHome) {
        // Example: a home of /opt/agent resolves through AgentUtil.path to the agent.properties
        // file inside that home's conf directory.
        if (javaAgentHome == null) this.agentConfigPath = null;
        else
            this.agentConfigPath = AgentUtil.path(javaAgentHome, File.separator + "conf" + File.separator + "agent.properties");
    }

    /**
     * Only the singleton reference is cleared; the next getInstance call builds a new object with
     * no path set.
     */
    @Override
    public void reset() {
        instance = null;
    }
}
