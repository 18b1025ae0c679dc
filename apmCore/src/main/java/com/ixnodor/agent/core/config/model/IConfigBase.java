package com.ixnodor.agent.core.config.model;

import java.util.Properties;

/**
 * 自定义配置的顶级父接口
 */
public interface IConfigBase {

    /**
     * 重置配置项
     */
    void resetConfig(Properties props);
}
