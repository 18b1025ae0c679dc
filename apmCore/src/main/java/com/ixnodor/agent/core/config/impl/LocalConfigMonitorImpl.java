/*
 * Detects changes to the local agent.properties file by comparing its last-modified time with the
 * last time recorded here. When the time differs, it records the new time, reparses
 * LocalConfigImpl from that path and returns true so the caller can refresh. A missing path, a
 * missing file or any exception gives false.
 */
package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.util.AgentUtil;

import java.io.File;

/**
 * 本地配置信息
 *
 */
public class LocalConfigMonitorImpl extends AbstractConfigMonitor {

    //获取配置文件最后一次修改时间(毫秒)，用来检测配置文件是否更改
    private long configLastModifyTime = 0;
    /**
     * Derived from the agent home by setAgentConfigPath; used whenever checkConfig gets no
     * explicit path.
     */
    private String agentConfigPath = null;

    private static volatile LocalConfigMonitorImpl instance;

    public static LocalConfigMonitorImpl getInstance() {
        if (instance == null) {
            synchronized (LocalConfigMonitorImpl.class) {
                if (instance == null) {
                    instance = new LocalConfigMonitorImpl();
                }
            }
        }
        return instance;
    }

    /**
     * 判断配置文件是否改变
     */
    @Override
    public boolean checkConfig(Object object) {
        try {
            String confPath = this.agentConfigPath;
            // An explicit argument overrides the stored path.
            if (object != null) confPath = object.toString();
            if (confPath == null) return false;

            //load file and compare lastModifyTime
            File file = new File(confPath);
            // A missing file returns false and leaves the recorded time unchanged, so the file
            // counts as changed once it reappears.
            if (!file.exists()) return false;
            long lastModifyTime = file.lastModified();
            // The recorded time starts at 0, so the first check of an existing file with a nonzero
            // modified time counts as a change and triggers a parse.
            if (lastModifyTime == configLastModifyTime) {
                log.info("LocalConfigFile [%s] not changed.", confPath);
                return false;
            }

            //Reparse if config changed.
            configLastModifyTime = lastModifyTime;
            log.info("LocalConfigFile [%s] has been changed and reparsed.", confPath);
            LocalConfigImpl.getInstance().parse(confPath);

            return true;
        } catch (Exception ex) {
            this.log.error("checkConfig Exception : ", ex);
            return false;
        }
    }


    /**
     * 设置javaagent的getHome
     */
    public void setAgentConfigPath(String javaAgentHome) {
        if (javaAgentHome == null) this.agentConfigPath = null;
        else
            this.agentConfigPath = AgentUtil.path(javaAgentHome, File.separator + "conf" + File.separator + "agent.properties");
    }

    public void reset() {
        instance = null;
    }
}
