/*
 * Detects changes to the eBPF agent config file by comparing its modification time with the last
 * one seen. When the time differs, it triggers a reparse through the config singleton. The
 * singleton holds that timestamp, so each checkConfig result depends on the calls before it.
 */
package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.util.AgentUtil;

import java.io.File;

public class EbpfAgentConfigMonitorImpl extends AbstractConfigMonitor {

    /**
     * Starts at 0, so the first check of an existing file normally counts as a change and parses
     * it; reset leads to a fresh instance that starts at 0 again.
     */
    private long configLastModifyTime = 0;
    private String ebpfAgentConfigPath = null;

    private static volatile EbpfAgentConfigMonitorImpl instance = null;

    public static EbpfAgentConfigMonitorImpl getInstance() {
        if (instance == null) {
            synchronized (EbpfAgentConfigMonitorImpl.class) {
                if (instance == null) {
                    instance = new EbpfAgentConfigMonitorImpl();
                }
            }
        }
        return instance;
    }

    /**
     * 检查配置文件是否有变更
     *
     * @return true 变更；false 未变更、未找到配置文件
     */
    @Override
    public boolean checkConfig(Object object) {
        try {
            String path = ebpfAgentConfigPath;
            if(object != null) {
                path = object.toString();
            }
            if(path == null){
                return false;
            }
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            long lastModified = file.lastModified();
            if (lastModified == configLastModifyTime) {
                log.info("EbpfAgentConfigFile [%s] not changed.", path);
                return false;
            }
            // Stored before parsing, so an exception from parse is not retried until the file's
            // modification time changes again.
            configLastModifyTime = lastModified;
            log.info("EbpfAgentConfigFile [%s] has been changed and reparsed.", path);
            EbpfAgentConfigImpl.getInstance().parse(path);
            return true;
        } catch (Exception ex) {
            log.error("checkConfig Exception : ", ex);
        }
        return false;
    }

    public void setEbpfAgentConfigPath(String ebpfAgentHome) {
        if(ebpfAgentHome == null) {
            this.ebpfAgentConfigPath = null;
        } else {
            // Points at conf/common.ini under the given home directory, joined by AgentUtil.path.
            this.ebpfAgentConfigPath = AgentUtil.path(ebpfAgentHome, File.separator+"conf"+File.separator+"common.ini");
        }
    }

    public void reset() {
        instance = null;
    }
}
