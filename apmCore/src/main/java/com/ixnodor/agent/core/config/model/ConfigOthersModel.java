/*
 * Holds no settings of its own: resetConfig ignores the Properties, and toString renders the
 * object as JSON through JSONUtil only at log level 4, returning an empty string otherwise.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.JSONUtil;

import java.util.Properties;

/**
 * <p>
 * 其他配置模型
 * <p>
 * ========================================================================
 * project agent
 * <p>
 * ========================================================================
 */
public class ConfigOthersModel extends AbstractBaseConfig implements IConfigBase {

    public ConfigOthersModel() {
    }

    @Override
    public void resetConfig(Properties p) {
    }

    @Override
    public String toString(){
        String disPlayStr = "";
        if(IxnodorLogger.isLogLevel(4L)) {
            disPlayStr = JSONUtil.toJSONString(this);
        }

        return disPlayStr;
    }
}
