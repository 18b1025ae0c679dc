/*
 * Lazily created singleton holding configuration taken from environment variables. The first parse
 * copies environment values into the inherited properties through EnvConfigUtil and then logs
 * them. getProperties returns those properties once and then an empty set when isFirstValid is
 * set; otherwise it returns them on every call. refresh hands off to AgentConfig.
 */
package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.util.EnvConfigUtil;
import com.ixnodor.agent.core.config.AgentConfig;

import java.util.Properties;

/**
 * 环境变量配置信息
 */
public class EnvConfigImpl extends AbstractConfig {
    /**
     * Lock object for the double-checked creation in getInstance; the volatile instance field lets
     * the unsynchronized first check see a fully built object.
     */
    private static byte[] byteLock = new byte[0];
    private static volatile EnvConfigImpl instance;

    //标识位，代表配置是否有效
    private boolean isFirstValid = false;
    private int initCount = 0;

    //获取实例
    public static EnvConfigImpl getInstance() {
        if (instance == null) {
            synchronized (byteLock) {
                if (instance == null) {
                    instance = new EnvConfigImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Environment values are copied only while initCount is 0, which getProperties advances, so
     * normally only the first parse copies them.
     */
    @Override
    public void parse(Object obj) {
        //第一次进行默认赋值
        if (initCount == 0) {
            EnvConfigUtil.setPropertyByEnv(super.getProperties());
        }
        //转换
        log.info("Env Config = [%s]", getProperties().toString());
    }

    /**
     * With isFirstValid set, the first call returns the stored properties and sets initCount to 1,
     * and every later call returns a new empty Properties. parse logs through this method, so its
     * log call is the read that advances the count.
     */
    @Override
    public Properties getProperties() {
        if (isFirstValid) {
            if (initCount == 0) {
                initCount++;
                return super.getProperties();
            } else {
                return new Properties();
            }
        } else {
            // Without isFirstValid, initCount is pinned to 1, which stops parse from copying
            // environment values again.
            initCount = 1;
            return super.getProperties();
        }
    }

    @Override
    public void refresh() {
        AgentConfig.getInstance().refresh();
    }

    public int getInitCount() {
        return initCount;
    }

    public boolean isFirstValid() {
        return isFirstValid;
    }

    public void setFirstValid(boolean firstValid) {
        isFirstValid = firstValid;
    }

    /**
     * Drops only the singleton reference; the next getInstance call builds a new object with its
     * flags reset.
     */
    @Override
    public void reset() {
        instance = null;
    }
}
