/*
 * Lazily created singleton holding configuration supplied as JVM options. Its getProperties serves
 * the stored properties once and then an empty set when isFirstValid is set, and otherwise always
 * serves them. parse only logs what getProperties returns, and refresh is a no-op, so this source
 * never triggers a reload of AgentConfig.
 */
package com.ixnodor.agent.core.config.impl;

import java.util.Properties;

/**
 * JVM参数传递的配置
 */
public class JVMOptionConfigImpl extends AbstractConfig {
    private static byte[] byteLock = new byte[0];
    private static volatile JVMOptionConfigImpl instance;

    //标识位，代表配置是否有效
    private boolean isFirstValid = false;
    private int initCount = 0;

    //获取实例
    public static JVMOptionConfigImpl getInstance() {
        if (instance == null) {
            synchronized (byteLock) {
                if (instance == null) {
                    instance = new JVMOptionConfigImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void parse(Object obj) {
        if (initCount == 0) {
        }
        //转换
        log.info("JVM Option Config = [%s]", getProperties().toString());
    }

    @Override
    public Properties getProperties() {
        // With isFirstValid set, the first call returns the stored properties and later calls
        // return a new empty Properties; parse's log line counts as such a call.
        if (isFirstValid) {
            if (initCount == 0) {
                initCount++;
                return super.getProperties();
            } else {
                return new Properties();
            }
        } else {
            // Without isFirstValid, initCount is pinned to 1 and the stored properties are
            // returned every time.
            initCount = 1;
            return super.getProperties();
        }
    }

    /**
     * Intentionally empty, so changes in this source are not pushed into AgentConfig.
     */
    @Override
    public void refresh() {
        //禁用实时刷新
    }



    /**
     * Clears the singleton reference so the next getInstance call creates a fresh object.
     */
    @Override
    public void reset() {
        instance = null;
    }
}
