/*
 * Starts the configuration subsystem once until shut down. configInit registers five config
 * sources in merge order, loads each from its location, runs the first AgentConfig refresh and
 * then starts three monitor threads. shutdown stops those threads and allows configInit to run
 * again.
 */
package com.ixnodor.agent.core.config;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.impl.EnvConfigImpl;
import com.ixnodor.agent.core.config.impl.JVMOptionConfigImpl;
import com.ixnodor.agent.core.config.impl.LocalConfigImpl;
import com.ixnodor.agent.core.config.impl.LocalConfigMonitorImpl;
import com.ixnodor.agent.core.config.impl.ServerConfigImpl;
import com.ixnodor.agent.core.config.impl.SmartAgentConfigImpl;
import com.ixnodor.agent.core.config.impl.SmartAgentConfigMonitorImpl;

public final class ConfigManager {
    public static AgentLog log = IxnodorLogger.getLog(ConfigManager.class);

    private static boolean isInit = false;

    private static LocalConfigMonitorThread localConfigMonitorThread;
    private static SmartAgentConfigMonitorThread smartAgentConfigMonitorThread;
    private static ConfigMonitorThread configMonitorThread;

    public static void configInit(String javaAgentHome, String smartAgentHome) {
        if (!isInit) {
            // Set before the work starts, so an init that fails part way is not retried until
            // shutdown clears the flag.
            isInit = true;
            try {
                // Registration order is the merge priority, with later sources winning. It also
                // fixes positions 0 and 3, which AgentConfig reads for its log-level override.
                AgentConfig.addConfigModel(LocalConfigImpl.getInstance());
                AgentConfig.addConfigModel(JVMOptionConfigImpl.getInstance());
                AgentConfig.addConfigModel(EnvConfigImpl.getInstance());
                AgentConfig.addConfigModel(ServerConfigImpl.getInstance());
                AgentConfig.addConfigModel(SmartAgentConfigImpl.getInstance());
                // 加载本地配置
                LocalConfigMonitorImpl.getInstance().setAgentConfigPath(javaAgentHome);
                // Every load runs before the single refresh below, so the first merge already sees
                // local, JVM option, environment and smart-agent values; no load step for the
                // server source runs in this method.
                LocalConfigMonitorImpl.getInstance().checkConfig(null);
                // 加载JVM参数配置信息
                JVMOptionConfigImpl.getInstance().parse(null);
                // 加载环境变量配置信息
                EnvConfigImpl.getInstance().parse(null);
                // smartagent配置信息
                SmartAgentConfigMonitorImpl.getInstance().setSmartAgentConfigPath(smartAgentHome);
                SmartAgentConfigMonitorImpl.getInstance().checkConfig(null);
                AgentConfig.getInstance().refresh();
                // 检查本地配置文件线程
                localConfigMonitorThread = new LocalConfigMonitorThread("APM-LocalConfig-Monitor");
                localConfigMonitorThread.setDirectSleep(false);
                localConfigMonitorThread.start();
                // 检查smartagent配置文件线程
                smartAgentConfigMonitorThread = new SmartAgentConfigMonitorThread("APM-SmartConfig-Monitor");
                smartAgentConfigMonitorThread.setDirectSleep(false);
                smartAgentConfigMonitorThread.start();
                // 更新agent.log.level线程
                configMonitorThread = new ConfigMonitorThread("APM-Config-Monitor");
                configMonitorThread.setDirectSleep(false);
                configMonitorThread.setPostDelayTime(10000L);
                configMonitorThread.start();
            } catch (Exception e) {
                log.error("Exception : ", e);
            }
        }
    }

    /**
     * Clears the flag so that configInit can run again, then stops and drops the two file monitor
     * threads and the config monitor thread.
     */
    public static void shutdown() {
        // AgentConfig is not reset here, so the sources stay registered; a later configInit adds
        // the same instances again, and addConfigModel ignores them by identity.
        isInit = false;
        if (localConfigMonitorThread != null) {
            localConfigMonitorThread.stop();
            localConfigMonitorThread = null;
        }
        if (smartAgentConfigMonitorThread != null) {
            smartAgentConfigMonitorThread.stop();
            smartAgentConfigMonitorThread = null;
        }
        if (configMonitorThread != null) {
            configMonitorThread.stop();
            configMonitorThread = null;
        }
    }
}
