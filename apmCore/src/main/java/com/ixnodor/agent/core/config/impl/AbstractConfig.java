package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.Properties;

/**
 * 配置来源抽象类: holds the properties one source contributes. AgentConfig merges them in
 * registration order.
 */
public abstract class AbstractConfig {

    /** 日志 */
    public AgentLog log = IxnodorLogger.getLog(getClass());

    /** Never null; sources fill it in place. */
    private Properties properties = new Properties();

    public Properties getProperties() {
        return properties;
    }

    protected void setProperties(Properties properties) {
        this.properties = properties == null ? new Properties() : properties;
    }

    /**
     * 解析配置
     */
    public abstract void parse(Object obj);

    /**
     * 刷新配置
     */
    public abstract void refresh();

    /**
     * 重置
     */
    public abstract void reset();
}
