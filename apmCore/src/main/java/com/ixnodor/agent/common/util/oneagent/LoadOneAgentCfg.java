/*
 * When the process runs under the smart agent, this overlays the agent's Properties with the app
 * name, the auto-naming flag and the server and license values read from the smart agent's
 * common.ini. It gets the paths and names from the OneAgentCommon singleton. It hands back the
 * same object it was given, and returns it untouched when not under the smart agent.
 */
package com.ixnodor.agent.common.util.oneagent;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.StringUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class LoadOneAgentCfg {
    private static final AgentLog log = IxnodorLogger.getLog(LoadOneAgentCfg.class);

    /**
     * Changes the passed instance in place and returns it. If an exception is thrown partway, it
     * is logged and the properties come back with whatever keys were set before the failure.
     */
    public static Properties loadOneAgentCfg(Properties properties) {
        if (!OneAgentCommon.getOneAgentCommon().isOneAgent()) {
            return properties;
        }
        String commonIniPath = OneAgentCommon.getOneAgentCommon().getSmartAgentConfigPath();
        String cwAppName = OneAgentCommon.getOneAgentCommon().getCwAppName();
        if (!StringUtil.isEmpty(cwAppName)) {
            properties.setProperty("appName", cwAppName);
        }
        if (OneAgentCommon.getOneAgentCommon().getAutoNaming()) {
            properties.setProperty("autoNaming", "true");
        }

        InputStream is = null;
        try {
            Properties commonIniProperties = new Properties();
            // A failure to open or parse the file is only logged. Processing then goes on with an
            // empty commonIniProperties, so none of the server or license keys get set.
            try {
                is = new FileInputStream(commonIniPath);
                commonIniProperties.load(is);
            } catch (IOException e) {
                log.error("Error loading common.ini file", e);
            }
            String configServer = commonIniProperties.getProperty("ConfigServer");
            String dataServer = commonIniProperties.getProperty("DataServer");
            String license = commonIniProperties.getProperty("License");

            // ConfigDomain prefers ConfigServer and falls back to DataServer. For example, if only
            // DataServer=d is present, both ConfigDomain and SendDomain become d.
            if (!StringUtil.isEmpty(configServer)) {
                properties.setProperty("ConfigDomain", configServer);
            } else if(!StringUtil.isEmpty(dataServer)) {
                properties.setProperty("ConfigDomain", dataServer);
            }
            if (!StringUtil.isEmpty(dataServer)) {
                properties.setProperty("SendDomain", dataServer);
                // The data server is also handed to the native layer, not just stored in the
                // properties.
                NativeUtil.commonNativeImpl.setDataServer(dataServer);
            }
            if (!StringUtil.isEmpty(license)) {
                properties.setProperty("LicenseKey", license);
            }
            // the license key is masked so it does not end up in the log
            log.info("Loading common.ini data ConfigServer[%s],DataServer[%s],License[%s]", configServer, dataServer,
                    StringUtil.isEmpty(license) ? license : "******");
            log.debug("Load common.ini end app config %s", properties.toString());

            return properties;
        } catch (Exception e) {
            log.error("Error loading common.ini file", e);
            return properties;
        } finally {
            // The stream stays null when the FileInputStream constructor threw, so close is only
            // tried on a stream that was actually opened.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    log.error("Error closing common.ini file", e);
                }
            }
        }

    }
}
