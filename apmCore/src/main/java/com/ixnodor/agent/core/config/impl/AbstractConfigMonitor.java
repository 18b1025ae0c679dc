package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

/**
 * 配置信息监听抽象类
 */
public abstract class AbstractConfigMonitor {

    /** 日志 */
    public AgentLog log = IxnodorLogger.getLog(getClass());

    /**
     * 检查相应的配置文件是否有变化
     * @param object 参数适配
     * @return true【配置文件已经更改，需要进行重新拉取配置】 false【配置文件未更改，无需进行重新拉取配置】
     */
    public abstract boolean checkConfig(Object object);


}
