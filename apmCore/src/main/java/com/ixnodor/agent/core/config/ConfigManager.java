/*
 * Sets up configuration once and keeps it current. It registers five config sources with
 * AgentConfig and loads the local and ebpf config files once. It then parses JVM options and
 * environment, refreshes AgentConfig and starts the local, ebpf and server monitor threads.
 * shutdown stops those threads and resets the two file monitors, and clears the init flag so
 * configInit can run again.
 */
package com.ixnodor.agent.core.config;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.impl.EbpfAgentConfigImpl;
import com.ixnodor.agent.core.config.impl.EbpfAgentConfigMonitorImpl;
import com.ixnodor.agent.core.config.impl.EnvConfigImpl;
import com.ixnodor.agent.core.config.impl.JVMOptionConfigImpl;
import com.ixnodor.agent.core.config.impl.LocalConfigImpl;
import com.ixnodor.agent.core.config.impl.LocalConfigMonitorImpl;
import com.ixnodor.agent.core.config.impl.ServerConfigImpl;

/**
 * Config management, initialization, and related configuration monitoring
 *
 */
public final class ConfigManager {
    public static AgentLog log = IxnodorLogger.getLog(ConfigManager.class);
    /**
     * Set before any work is done, so an exception inside configInit still leaves it true; only
     * shutdown resets it.
     */
    private static boolean isInit = false;

    private static LocalConfigMonitorThread localConfigMonitorThread;

    private static EbpfAgentConfigMonitorThread ebpfAgentConfigMonitorThread;
    private static ConfigMonitorThread configMonitorThread;

    /**
     * config initialization
     *
     */
    public static void configInit(String javaAgentHome, String ebpfAgentPath) {
        if (!isInit) {
            isInit = true;
            try {
                // init AgentConfigModelList
                AgentConfig.addConfigModel(LocalConfigImpl.getInstance());
                // The sources are registered in this order: local, JVM options, environment,
                // server, ebpf.
                AgentConfig.addConfigModel(JVMOptionConfigImpl.getInstance());
                AgentConfig.addConfigModel(EnvConfigImpl.getInstance());
                AgentConfig.addConfigModel(ServerConfigImpl.getInstance());
                AgentConfig.addConfigModel(EbpfAgentConfigImpl.getInstance());

                // set java_agent local config path
                LocalConfigMonitorImpl.getInstance().setAgentConfigPath(javaAgentHome);
                // The local file is read once synchronously here, so the refresh below already
                // sees its values before the monitor thread starts.
                LocalConfigMonitorImpl.getInstance().checkConfig(null);

                // resolve java-agent internal option
                JVMOptionConfigImpl.getInstance().parse(null);
                EnvConfigImpl.getInstance().parse(null);

                // set ebpf_agent local config path
                EbpfAgentConfigMonitorImpl.getInstance().setEbpfAgentConfigPath(ebpfAgentPath);
                // The ebpf agent file is likewise read once now, before its monitor thread starts.
                EbpfAgentConfigMonitorImpl.getInstance().checkConfig(null);

                // refresh
                AgentConfig.getInstance().refresh();

                // init local config monitorThread
                localConfigMonitorThread = new LocalConfigMonitorThread("APM-LocalConfig-Monitor");
                localConfigMonitorThread.setDirectSleep(false);
                localConfigMonitorThread.start();

                // init ebpf config monitorThread
                ebpfAgentConfigMonitorThread = new EbpfAgentConfigMonitorThread("APM-EbpfConfig-Monitor");
                ebpfAgentConfigMonitorThread.setDirectSleep(false);
                ebpfAgentConfigMonitorThread.start();

                // init Server config monitorThread
                configMonitorThread = new ConfigMonitorThread("APM-Config-Monitor");
                configMonitorThread.setDirectSleep(false);
                // Only the server monitor is given a post delay of 10000L; the two file monitors
                // keep their defaults.
                configMonitorThread.setPostDelayTime(10000L);
                configMonitorThread.start();
            } catch (Exception e) {
                // A failure is only logged, and monitor threads after the failing step are not
                // started.
                log.error("Exception : ", e);
            }
        }

    }

    public static void shutdown() {
        // Cleared first, so a later configInit repeats the whole setup even if stopping a thread
        // fails.
        isInit = false;
        if (localConfigMonitorThread != null) {
            localConfigMonitorThread.stop();
            localConfigMonitorThread = null;
            // Resetting the file monitors after stopping their threads lets a later configInit
            // load them from scratch.
            LocalConfigMonitorImpl.getInstance().reset();
        }

        if (ebpfAgentConfigMonitorThread != null) {
            ebpfAgentConfigMonitorThread.stop();
            ebpfAgentConfigMonitorThread = null;
            EbpfAgentConfigMonitorImpl.getInstance().reset();
        }

        // The server monitor has no source object to reset; its thread is simply stopped.
        if (configMonitorThread != null) {
            configMonitorThread.stop();
            configMonitorThread = null;
        }
    }

}
