/*
 * This is a lazily created singleton that reads the smart agent settings from environment
 * variables once, on first access, with some falling back to system properties. From them it
 * derives the common.ini path, the log directory and the per-app log and app.txt file names. When
 * CW_SMARTAGENT is not true, only that flag is set and every other field stays null. The getters
 * expose values fixed during construction.
 */
package com.ixnodor.agent.common.util.oneagent;

import com.ixnodor.agent.common.util.AgentUtil;
import com.ixnodor.agent.common.util.StringUtil;

import java.io.File;

public class OneAgentCommon {
    private Boolean cwSmartagent;
    private String cwHostId;
    private String cwAppName;
    private String cwContainerId;
    private String cwAccountId;
    private static OneAgentCommon oneAgentCommon;
    private String logPath;
    private String logName;
    private String appTxtPath;
    private String appTxtName;
    /**
     * This is null when not running under the smart agent, so callers must check isOneAgent before
     * unboxing getAutoNaming, as LoadOneAgentCfg does.
     */
    private Boolean autoNaming;
    private String smartAgentConfigPath;
    private String smartAgentHome;
    private String cwInstanceId;

    private OneAgentCommon() {
        String CW_SMARTAGENT = System.getenv("CW_SMARTAGENT");
        // An absent or empty variable gives false. Otherwise parseBoolean yields true only for
        // "true", ignoring case.
        cwSmartagent = StringUtil.isEmpty(CW_SMARTAGENT) ? false : Boolean.parseBoolean(CW_SMARTAGENT);
        if (cwSmartagent) {
            String CW_HOST_ID = System.getenv("CW_HOST_ID");
            cwHostId = CW_HOST_ID;
            String CW_APP_NAME = System.getenv("CW_APP_NAME");
            String appname = CW_APP_NAME;
            // Only the exact literal "[auto]" turns on auto naming and stores "auto" as the app
            // name. Any other value, including null, is kept as given.
            if ("[auto]".equals(appname)) {
                cwAppName = "auto";
                autoNaming = true;
            } else {
                cwAppName = appname;
                autoNaming = false;
            }
            String CW_CONTAINER_ID = System.getenv("CW_CONTAINER_ID");
            cwContainerId = CW_CONTAINER_ID;
            String CW_ACCOUNT_ID = System.getenv("CW_ACCOUNT_ID");
            cwAccountId = CW_ACCOUNT_ID;
            smartAgentHome = System.getenv("CW_SMARTAGENT_HOME");
            if (StringUtil.isEmpty(smartAgentHome)) {
                smartAgentHome = "/opt/ixnodor/smartagent";
            }
            smartAgentHome = AgentUtil.path(smartAgentHome);
            // The config path is the home directory plus conf/common.ini.
            smartAgentConfigPath = AgentUtil.path(smartAgentHome, File.separator + "conf" + File.separator + "common.ini");
            String CW_INSTANCE_ID = System.getenv("CW_INSTANCE_ID");

            // The environment variable wins, and the system property is only read when it is
            // absent or empty.
            if (StringUtil.isEmpty(CW_INSTANCE_ID)) {
                CW_INSTANCE_ID = System.getProperty("CW_INSTANCE_ID");
            }
            cwInstanceId = CW_INSTANCE_ID;

            initLogFiles();
        }
    }
    /**
     * Requires smartAgentHome and autoNaming to be set, which the constructor does before calling
     * it. The log directory comes from the environment, then a system property, then
     * home/logs/java, and app.txt goes in the same directory. Without auto naming, the container
     * id takes precedence over the instance id. For example, app "shop" with container "c1" gives
     * javaagent_shop_c1.log and app_shop_c1.txt.
     */
    public void initLogFiles(){
        logPath = System.getenv("CW_AGENT_LOGDIR");
        if (StringUtil.isEmpty(logPath)) {
            logPath = System.getProperty("CW_AGENT_LOGDIR");
        }
        if (StringUtil.isEmpty(logPath)) {
            logPath = smartAgentHome + File.separator + "logs" + File.separator + "java";
        }
        appTxtPath=logPath;
        if (autoNaming) {
            logName = "javaagent.log";
            appTxtName = "app.txt";
        } else {
            if (!StringUtil.isEmpty(cwContainerId)) {
                logName = "javaagent_" + cwAppName + "_" + cwContainerId + ".log";
                appTxtName = "app_"+cwAppName+"_"+cwContainerId+".txt";
            } else {
                if(StringUtil.isEmpty(cwInstanceId)){
                    logName = "javaagent_" + cwAppName + ".log";
                    appTxtName = "app_"+cwAppName+".txt";
                }else {
                    logName = "javaagent_" + cwAppName + "_" + cwInstanceId + ".log";
                    appTxtName = "app_"+cwAppName+"_"+cwInstanceId+".txt";
                }
            }
        }
    }

    /**
     * The first call builds the instance, and later calls return that same one, so the environment
     * is read only once.
     */
    public static OneAgentCommon getOneAgentCommon() {
        if (oneAgentCommon == null) {
            oneAgentCommon = new OneAgentCommon();
        }
        return oneAgentCommon;
    }

    public Boolean isOneAgent() {
        return cwSmartagent;
    }

    public String getCwHostId() {
        return cwHostId;
    }

    public String getCwAppName() {
        return cwAppName;
    }

    public String getAppTxtPath() {
        return appTxtPath;
    }

    public String getLogPath() {
        return logPath;
    }

    public String getCwAccountId() {
        return cwAccountId;
    }

    public Boolean getAutoNaming() {
        return autoNaming;
    }

    public String getSmartAgentConfigPath() {
        return smartAgentConfigPath;
    }

    public String getLogName() {
        return logName;
    }

    public String getAppTxtName() {
        return appTxtName;
    }

    @Override
    public String toString() {
        return "OneAgentCommon{" +
                "cwSmartagent=" + cwSmartagent +
                ", cwHostId='" + cwHostId + '\'' +
                ", cwAppName='" + cwAppName + '\'' +
                ", cwContainerId='" + cwContainerId + '\'' +
                ", cwAccountId='" + cwAccountId + '\'' +
                ", logPath='" + logPath + '\'' +
                ", logName='" + logName + '\'' +
                ", appTxtPath='" + appTxtPath + '\'' +
                ", appTxtName='" + appTxtName + '\'' +
                ", autoNaming=" + autoNaming +
                ", smartAgentConfigPath='" + smartAgentConfigPath + '\'' +
                ", smartAgentHome='" + smartAgentHome + '\'' +
                ", cwInstanceId='" + cwInstanceId + '\'' +
                '}';
    }
}
