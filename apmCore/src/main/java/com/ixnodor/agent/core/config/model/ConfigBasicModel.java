/*
 * Holds the agent's basic identity and rebuilds it from a Properties set in resetConfig. This
 * covers the license key, the application name and ID, the agent, host and account IDs, host
 * details and the instance IP. Some values are recomputed only when their source setting changes,
 * such as the account, host, app and agent IDs. Others are set once and then kept, such as the
 * host IP and the IP-mode values, and the rest are reread on each call. The pre fields hold the
 * value from before the latest call, and each call ends by pushing IDs and app and task info to
 * NativeUtil.traceNativeImpl.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.AgentUtil;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.InetUtil;
import com.ixnodor.agent.common.util.JSONReader;
import com.ixnodor.agent.common.util.OSUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.jvm.JvmProcessor;
import com.ixnodor.agent.core.util.AgentIDUtil;
import com.ixnodor.agent.core.util.DES;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Config file model
 */
public class ConfigBasicModel extends AbstractBaseConfig implements IConfigBase {

    private static final String SPLIT = ":";

    private static Pattern versionPattern = Pattern.compile("\\d[.]\\d[.]\\d");

    /**
     * SmartAgent Mode
     */
    private boolean smartAgentEnable = false;

    private String smartContainerId;
    private String instanceId;
    private String agentVersion;

    /**
     * LicenseKey
     */
    private String licenseKey = null;

    /**
     * Holds the key in effect before the latest resetConfig; on the first call, when no key is
     * held yet, it equals the new key.
     */
    private String preLicenseKey = null;

    /**
     * 应用名称
     * Application Name
     */
    private String appName = null;

    /**
     * Same rule as preLicenseKey, applied to the application name.
     */
    private String preAppName;

    /**
     * 自动命名
     * if appName=[auto],  autoNaming = true
     */
    private boolean autoNaming = false;

    /**
     * The autoNaming value from before the latest resetConfig.
     */
    private boolean preAutoNaming = false;

    /**
     * 固定值 Fixed value
     */
    private String quslifier;
    private String homeDir;
    private String plugId = "1002";
    private String dataVersion;

    /***
     * 是否启用根据进程路径来计算 agentId, default is true
     */
    private boolean agentIdRuleProcess = true;

    /**
     * app_id, 应用ID
     * 用 appName 进行创建
     */
    private long appId = -1l;

    /**
     * agent_id, 根据 agent.id.rule.process 规则生成
     */
    private long agentId = -1l;

    /**
     * host_id 根据account_id + host_ip生成
     */
    private long hostId = -1l;

    /**
     * account_id, 账户ID
     * 根据licenseKey中获取
     */
    private Integer accountId = -1;

    /**
     * Agent 运行宿主机 IP
     * 会根据 InetUtil.getLocalActiveIp() 获取IP
     */
    private String hostIp = null;

    /**
     * 主机名称
     */
    private String hostName;

    /**
     * hostver,主机系统版本
     */
    private String systemVersion;

    private String javaVersion;

    /**
     * hostype,主机系统类型
     * 1 - linux；2 - windows；3 - aix;
     */
    private int hostType;

    /**
     * 固定值 Fixed value
     */
    private String agentTopic = "javaTopic";
    private String serviceType = "JAVA";

    /***
     * 容器环境下，物理宿主机IP
     */
    private String physicalIP;

    /***
     * 容器环境下，Agent 处理宿主物理机IP的规则
     */
    private String ipMode = null;
    /**
     * The instance IP sent to native code: either the local IP or a form built from physicalIP
     * according to ipMode.
     */
    private String sip;

    /**
     * Agent状态(1:运行,2:暂停)
     */
    private int agentState = 1;

    /**
     * 更新配置文件
     *
     * @param properties
     */
    @Override
    public void resetConfig(Properties properties) {
        // Exceptions are caught at the end, so fields assigned before a failure keep their new
        // values and the native calls are skipped.
        try {
            this.smartAgentEnable = boolCfg(properties, "CW_SMARTAGENT", false);
            this.smartContainerId = stringCfg(properties, "CW_CONTAINER_ID", null);
            this.instanceId = stringCfg(properties, "CW_INSTANCE_ID", null);
            this.agentVersion = stringCfg(properties, "agent.version", "");

            // 主机IP
            if (this.hostIp == null) {
                // The local IP is read only once and then kept, and the non-SmartAgent hostId is
                // built from it.
                this.hostIp = InetUtil.getLocalActiveIp();
            }

            // LicenseKey
            String currLicenseKey = stringCfg(properties, "LicenseKey", null);
            // Example: a first call with K1 makes pre and current both K1. A later call with K2
            // makes pre K1 and current K2, and repeating K2 then makes pre K2.
            if (licenseKey == null) {
                preLicenseKey = currLicenseKey;
            } else {
                preLicenseKey = licenseKey;
            }
            // IDs are recomputed only when a non-null key differs from the held one; an absent
            // LicenseKey leaves the key and IDs as they were, -1 at start.
            if (currLicenseKey != null && !currLicenseKey.equals(licenseKey)) {
                licenseKey = currLicenseKey;
                // In SmartAgent mode the IDs come straight from CW_ACCOUNT_ID and CW_HOST_ID, with
                // -1 as the default. Otherwise the account ID is decoded from the key, and the
                // host ID is built from the account ID and hostIp.
                if (smartAgentEnable) {
                    accountId = intCfg(properties, "CW_ACCOUNT_ID", -1);
                    hostId = longCfg(properties, "CW_HOST_ID", -1l);

                } else {
                    accountId = parseAccountId(this.licenseKey);
                    hostId = IDUtil.getCreateId(accountId + "", hostIp);

                }
            }

            // 应用名
            String currAppName = stringCfg(properties, "appName", "javaApplication");
            if (appName == null) {
                preAppName = currAppName;
            } else {
                preAppName = appName;
            }
            // appId is rebuilt from a one-entry map holding app_name only when the name changes,
            // with "[auto]" stored as "auto".
            if (!currAppName.equals(appName)) {
                appName = currAppName;
                if ("[auto]".equals(appName)) {
                    appName = "auto";
                }
                Map<String, Object> appMap = new LinkedHashMap<String, Object>();
                appMap.put("app_name", appName);
                appId = IDUtil.createAppID(appMap, 0);

            }

            // 自动获取应用名
            preAutoNaming = autoNaming;
            // autoNaming is reread on each call, but an app name of "auto", given directly or as
            // "[auto]", forces it to true.
            autoNaming = boolCfg(properties, "autoNaming", false);
            if ("auto".equals(appName)) {
                autoNaming = true;
            }

            // qualifier, data.version, plugid and agent.state are reread on every call and replace
            // the earlier values, using the given defaults when a key is absent.
            String currQuslifier = stringCfg(properties, "qualifier", "1002x1");

            this.quslifier = currQuslifier;

            String currDataVersion = stringCfg(properties, "data.version", "");
            this.dataVersion = currDataVersion;

            String currPlugId = stringCfg(properties, "plugid", "1002");
            this.plugId = currPlugId;

            // This block runs only while ipMode is null, so after it first completes, changes to
            // agent.ip.mode or agent.physical.ip no longer affect this object.
            if (this.ipMode == null) {
                String currIpMode = stringCfg(properties, "agent.ip.mode", "local");
                this.physicalIP = stringCfg(properties, "agent.physical.ip", "");
                this.sip = InetUtil.getLocalActiveIp();
                // With an empty physical IP, sip stays the local IP whatever the mode.
                if (!StringUtil.isEmpty(physicalIP)) {
                    if ("physical".equals(currIpMode)) {
                        this.sip = physicalIP;
                    } else if ("append".equals(currIpMode)) {
                        String[] nums = sip.split("\\.");
                        if (nums.length == 4) {
                            this.sip = physicalIP + "/" + nums[2] + "." + nums[3];
                        }
                    }
                }
                this.ipMode = currIpMode;
            }

            boolean currAgentIdRuleProcess = boolCfg(properties, "agent.id.rule.process", true);
            // The agent ID is built on the first call and rebuilt only when agent.id.rule.process
            // changes value.
            if (agentId == -1) {
                agentId = AgentIDUtil.getAgentIDByRule(currAgentIdRuleProcess);
            } else {
                if (currAgentIdRuleProcess != agentIdRuleProcess) {
                    agentId = AgentIDUtil.getAgentIDByRule(currAgentIdRuleProcess);
                }
            }
            this.agentIdRuleProcess = currAgentIdRuleProcess;
            this.javaVersion = System.getProperty("java.version");
            this.hostName = InetUtil.getHostName();
            this.hostType = OSUtil.getHostType();
            this.systemVersion = OSUtil.getSysVersion();

            int currAgentState = intCfg(properties, "agent.state", 1);
            this.agentState = currAgentState;

            // These are pushed on each call that gets this far, so native code receives the IDs as
            // they stand after this update.
            NativeUtil.traceNativeImpl.setAgentID(agentId);
            NativeUtil.traceNativeImpl.setHostID(hostId);
            NativeUtil.traceNativeImpl.setAccountID(accountId);
            NativeUtil.traceNativeImpl.setAppInfo(appName, appName.length());
            log.info("setTaskInfo...");
            NativeUtil.traceNativeImpl.setTaskInfo(-1L, appName, AgentUtil.getProcessPath(), "",
                JvmProcessor.getProcessJvmID(), physicalIP, sip, sip);
        } catch (Exception e) {
            log.error("Exception : ", e);
        }


    }

    public boolean isSmartAgentEnable() {
        return smartAgentEnable;
    }

    public String getSmartContainerId() {
        return smartContainerId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getPreLicenseKey() {
        return preLicenseKey;
    }

    public String getAppName() {
        return appName;
    }

    public String getPreAppName() {
        return preAppName;
    }

    public boolean isAutoNaming() {
        return autoNaming;
    }

    public boolean isPreAutoNaming() {
        return preAutoNaming;
    }

    public String getQuslifier() {
        return quslifier;
    }

    public String getHomeDir() {
        return homeDir;
    }

    public String getDataVersion() {
        return dataVersion;
    }

    public boolean isAgentIdRuleProcess() {
        return agentIdRuleProcess;
    }

    public String getPlugId() {
        return plugId;
    }

    public long getAppId() {
        return appId;
    }

    public long getAgentId() {
        return agentId;
    }

    public long getHostId() {
        return hostId;
    }

    public Integer getAccountId() {
        return accountId;
    }

    public String getHostIp() {
        return hostIp;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public int getHostType() {
        return hostType;
    }

    public String getAgentTopic() {
        return agentTopic;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public String getPhysicalIP() {
        return physicalIP;
    }

    public String getIpMode() {
        return ipMode;
    }

    public String getSip() {
        return sip;
    }

    public int getAgentState() {
        return agentState;
    }

    /**
     * 解析 account_id
     */
    private Integer parseAccountId(String license) {
        try {
            DES des = new DES();
            JSONReader reader = new JSONReader();
            String decryptHostKey = des.decrypt(license);
            Map json = (Map) reader.read(decryptHostKey);
            Integer account_id = -1;
            account_id = Integer.parseInt(json.get("account_id").toString());
            return account_id;
        } catch (Exception ex) {
            return -1;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Returns an empty string unless IxnodorLogger.isLogLevel(4L) holds; otherwise it gives
        // one labeled line per field with a note on its meaning.
        if (IxnodorLogger.isLogLevel(4L)) {
            sb.append("\r\n");
            sb.append("smartAgentEnable              = [" + this.smartAgentEnable + "] ----（是否是SmartAgent模式）\r\n");
            sb.append("smartContainerId              = [" + this.smartContainerId + "] ----（容器ID，非SmartAgent模式时值为null）\r\n");
            sb.append("instanceId                    = [" + this.instanceId + "] ----（）\r\n");
            sb.append("agentVersion                  = [" + this.agentVersion + "] ----（）\r\n");
            sb.append("licenseKey                    = [" + this.licenseKey + "] ----（LicenseKey）\r\n");
            sb.append("appName                       = [" + this.appName + "] ----（应用名称）\r\n");
            sb.append("autoNaming                    = [" + this.autoNaming + "] ----（是否自动获取应用名称，默认为：false）\r\n");
            sb.append("quslifier                     = [" + this.quslifier + "] ----（固定值）\r\n");
            sb.append("homeDir                       = [" + this.homeDir + "] ----（Agent目录）\r\n");
            sb.append("plugId                        = [" + this.plugId + "] ----（固定值）\r\n");
            sb.append("dataVersion                   = [" + this.dataVersion + "] ----（agent数据版本）\r\n");
            sb.append("agentIdRuleProcess            = [" + this.agentIdRuleProcess + "] ----（是否启用根据进程路径来计算agent_id，默认为：true）\r\n");

            sb.append("appId                         = [" + this.appId + "] ----（）\r\n");
            sb.append("agentId                       = [" + this.agentId + "] ----（）\r\n");
            sb.append("hostId                        = [" + this.hostId + "] ----（根据account_id + host_ip生成的值）\r\n");
            sb.append("accountId                     = [" + this.accountId + "] ----（透视宝账户ID）\r\n");
            sb.append("hostIp                        = [" + this.hostIp + "] ----（主机IP）\r\n");
            sb.append("hostName                      = [" + this.hostName + "] ----（主机名称）\r\n");
            sb.append("systemVersion                 = [" + this.systemVersion + "] ----（主机系统版本）\r\n");
            sb.append("javaVersion                   = [" + this.javaVersion + "] ----（JDK版本）\r\n");
            sb.append("hostType                      = [" + this.hostType + "] ----（主机类型，1 - linux；2 - windows；3 - aix;）\r\n");
            sb.append("agentTopic                    = [" + this.agentTopic + "] ----（固定值）\r\n");
            sb.append("serviceType                   = [" + this.serviceType + "] ----（固定值）\r\n");
            sb.append("physicalIP                    = [" + this.physicalIP + "] ----（容器环境下，物理宿主机IP）\r\n");
            sb.append("ipMode                        = [" + this.ipMode + "] ----（容器环境JavaAgent处理宿主物理机IP，local - 默认，使用容器IP作为实例IP；physical - 使用宿主物理IP作为实例IP；append - 将宿主物理IP拼接在容器本地IP之前,仅保留容器本地IP后2位）\r\n");
            sb.append("sip                           = [" + this.sip + "] ----（本机IP）\r\n");
            sb.append("agentState                    = [" + this.agentState + "] ----（Agent组件运行状态，1 - 运行；2 - 暂停；）\r\n");
        }
        return sb.toString();
    }
}
