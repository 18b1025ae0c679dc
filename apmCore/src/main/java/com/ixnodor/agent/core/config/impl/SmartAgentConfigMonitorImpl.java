/*
 * Watches the SmartAgent common.ini file by its modification time and has SmartAgentConfigImpl
 * reparse it whenever that time differs from the last one seen. checkConfig returns true only
 * after a reparse; a missing path or file, an unchanged time or an exception all give false.
 */
package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.util.AgentUtil;

import java.io.File;

/**
 * SmartAgent的配置文件监听
 */
public class SmartAgentConfigMonitorImpl extends AbstractConfigMonitor {

    /***
     * 最后一次修改时间
     */
    private long configLastModifyTime = 0;

    private String smartAgentConfigPath = null;

    private volatile static SmartAgentConfigMonitorImpl instance;

    public static SmartAgentConfigMonitorImpl getInstance() {
        if (instance == null) {
            synchronized (SmartAgentConfigMonitorImpl.class) {
                if (instance == null) {
                    instance = new SmartAgentConfigMonitorImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean checkConfig(Object object) {
        try {
            String path = smartAgentConfigPath;
            if (object != null) {
                path = object.toString();
            }
            if (path == null) {
                return false;
            }
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            long lastModified = file.lastModified();
            // The stored time starts at 0, so the first check of an existing file normally
            // reparses it.
            if (lastModified == configLastModifyTime) {
                log.info("SmartAgentConfigFile [%s] not changed.", path);
                return false;
            }
            // The time is stored before parsing, so a parse that throws is not retried until the
            // file changes again.
            configLastModifyTime = lastModified;
            log.info("SmartAgentConfigFile [%s] has been changed and reparsed.", path);
            SmartAgentConfigImpl.getInstance().parse(path);
            return true;
        } catch (Exception ex) {
            log.error("checkConfig Exception : ", ex);
        }
        return false;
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
            // Each class keeps its own copy of this path, separate from SmartAgentConfigImpl's.
            smartAgentConfigPath = AgentUtil.path(smartAgentHome, File.separator + "conf" + File.separator + "common.ini");
        }
    }

    public void reset() {
        instance = null;

    }
}
