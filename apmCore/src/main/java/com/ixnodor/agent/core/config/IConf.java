package com.ixnodor.agent.core.config;

/**
 * 配置接口
 *
 */
public interface IConf {

    /**
     * 解析并加载配置
     *
     * @param config 全局配置
     */
    public void parse(final AgentConfig config);

    /**
     * 清空已加载的配置
     */
    public void clear();

}
