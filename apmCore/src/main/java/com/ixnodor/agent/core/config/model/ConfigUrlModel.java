/*
 * Turns the SendDomain and ConfigDomain properties into the endpoint URLs the agent calls for data
 * upload, heartbeat, config polling, registration, license checks and agent status. resetConfig
 * splits each comma-separated value into a domain list, remembers the previous raw value, and
 * builds the URLs ahead of time only when exactly one domain is given. Each URL getter then
 * returns that stored URL, or, with several domains, picks a random domain and appends the
 * matching path, so the path strings in resetConfig and in the getters must stay identical. The
 * host of the first send domain is also pushed to native config as "grpc.ip", and
 * lowVersionsEnable switches two getters to the older v1 paths.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.natives.NativeUtil;
import com.ixnodor.agent.common.util.RandomUtil;
import com.ixnodor.agent.common.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Before the first reset that gets past the blank check, both domain lists are empty and every URL
 * getter returns null.
 */
public class ConfigUrlModel extends AbstractBaseConfig implements IConfigBase {

    /**
     * Raw property values accepted by the last successful reset; the pre* fields hold the value
     * that was in effect before that reset.
     */
    private String sendDomain = null;
    private String preSendDomain = null;
    private String configDomain = null;
    private String preConfigDomain = null;

    /**
     * One entry per comma-separated domain; a getter treats size 1, more than 1 and 0 differently.
     */
    private List<String> sendDomainLists = new ArrayList<>();
    private List<String> configDomainLists = new ArrayList<>();

    /**
     * URL fields are assigned only in the single-domain branch, so with several domains they keep
     * whatever they held before.
     */
    private String sendDataUrl;
    private String hearBeatUrl;
    private String lastModifyUrl;
    private String lastModifyOldUrl;
    private String codeSettingUrl;
    private String codeSettingOldUrl;
    private String jvmEndTimeUrl;
    private String fuseStateUrl;
    private String appRegisterUrl;
    private String hostRegisterUrl;
    private String licenseControlUrl;
    private String agentStatusUrl;

    /**
     * Set first to the raw ConfigDomain value, then replaced by the host from SendDomain; if the
     * blank check returns early it keeps the ConfigDomain value.
     */
    private String grpcIp;

    /**
     * Scheme prefixes that getGrpcIp strips; a value with neither prefix gives no host.
     */
    public static final String https = "https://";
    public static final String http = "http://";

    private final String IPADDRESS_PATTERN = "((25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9][0-9]|[0-9])\\.){3}" +
            "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9][0-9]|[0-9])";

    private boolean lowVersionsEnable = false;

    @Override
    public void resetConfig(Properties properties) {
        // Any exception is logged and swallowed, so fields set before the failing step stay
        // changed.
        try {
            String tempSendDomain = getValue(properties, "SendDomain");
            String tempConfigDomain = getValue(properties, "ConfigDomain");
            grpcIp = getValue(properties, "ConfigDomain");
            // Updated on every call, even when the domain check below returns early.
            lowVersionsEnable = boolCfg(properties, "lower.versions.enable", false);

            // Both domains must be non-blank, otherwise the current domains, lists and URLs stay
            // as they were.
            if (tempSendDomain == null || tempConfigDomain == null
                    || tempSendDomain.trim().equals("") || tempConfigDomain.trim().equals("")) {
                log.warn("SendDomain = [%s], ConfigDomain = [%s]", tempSendDomain, tempConfigDomain);
                return;
            }
            // Example: first reset "a" gives pre = "a"; a later reset "b" gives pre = "a", send =
            // "b"; another reset "b" gives pre = "b".
            if (sendDomain == null) {
                preSendDomain = tempSendDomain;
            } else {
                preSendDomain = sendDomain;
            }

            if (configDomain == null) {
                preConfigDomain = tempConfigDomain;
            } else {
                preConfigDomain = configDomain;
            }
            // Compares raw strings, so an unchanged value skips the rebuild, while any change in
            // spelling, spacing or trailing slash rebuilds it.
            if (!tempSendDomain.equals(sendDomain)) {
                sendDomain = tempSendDomain;
                sendDomainLists.clear();
                String[] arrs = tempSendDomain.split(",");
                // The single-entry path passes the whole value without trim, while the multi-entry
                // path trims each entry.
                if (arrs.length == 1) {
                    String currSendDomain = StringUtil.removeEndSplit(tempSendDomain, "/");
                    sendDomainLists.add(currSendDomain);
                    sendDataUrl = currSendDomain + "/api/v2/data/receive";
                } else {
                    // With several domains no URL is built here; the getters pick a domain on each
                    // call.
                    for (int i = 0; i < arrs.length; i++) {
                        String currSendDomain = StringUtil.removeEndSplit(arrs[i].trim(), "/");
                        sendDomainLists.add(currSendDomain);
                    }
                }
            }
            if (!tempConfigDomain.equals(configDomain)) {
                configDomain = tempConfigDomain;
                configDomainLists.clear();
                String[] arrs = tempConfigDomain.split(",");
                if (arrs.length == 1) {
                    String currConfigDomain = StringUtil.removeEndSplit(tempConfigDomain, "/");
                    configDomainLists.add(currConfigDomain);
                    hearBeatUrl = currConfigDomain + "/api/v1/agent/heartbeat";
                    jvmEndTimeUrl = currConfigDomain + "/api/v1/agent/setJvmEndTime";
                    lastModifyOldUrl = currConfigDomain + "/api/v1/agent/getLastModify";
                    codeSettingOldUrl = currConfigDomain + "/api/v1/agent/getCodeSetting";
                    // The v70 paths are the default; the v1 variants above are used when
                    // lowVersionsEnable is true.
                    lastModifyUrl = currConfigDomain + "/api/v70/agent/getLastModify";
                    codeSettingUrl = currConfigDomain + "/api/v70/agent/getCodeSetting";
                    fuseStateUrl = currConfigDomain + "/api/v1/agent/fuseHeart";
                    // Registration and license paths have no "/api" prefix, unlike the others.
                    appRegisterUrl = currConfigDomain + "/v2/app/create";
                    hostRegisterUrl = currConfigDomain + "/v2/app/registerHost";
                    licenseControlUrl = currConfigDomain + "/v2/licence/verification";
                    agentStatusUrl = currConfigDomain + "/api/v1/agent/agentStatus";
                } else {
                    for (int i = 0; i < arrs.length; i++) {
                        String currConfigDomain = StringUtil.removeEndSplit(arrs[i].trim(), "/");
                        configDomainLists.add(currConfigDomain);
                    }
                }
            }
            // Runs on every reset that passes the blank check, even when neither domain changed.
            grpcIp = getGrpcIp(tempSendDomain);
            NativeUtil.commonNativeImpl.setConfigItem("grpc.ip", grpcIp);
        } catch (Exception e) {
            log.error("Exception : ", e);
        }
    }

    public String getSendDomain() {
        return sendDomain;
    }

    public String getPreSendDomain() {
        return preSendDomain;
    }

    public String getConfigDomain() {
        return configDomain;
    }

    public String getPreConfigDomain() {
        return preConfigDomain;
    }

    public String getSendDataUrl() {
        return getUrlFromSendDomain(sendDataUrl, "/api/v2/data/receive");
    }

    public String getHearBeatUrl() {
        return getUrlFromConfigDomain(hearBeatUrl, "/api/v1/agent/heartbeat");
    }

    /**
     * Both the v1 and v70 URLs are kept, so switching the flag needs no rebuild of URLs.
     */
    public String getLastModifyUrl() {
        if (lowVersionsEnable) {
            log.debug("current is lower version getLastModifyUrl...........");
            return getUrlFromConfigDomain(lastModifyOldUrl, "/api/v1/agent/getLastModify");
        }
        return getUrlFromConfigDomain(lastModifyUrl, "/api/v70/agent/getLastModify");
    }

    public String getCodeSettingUrl() {
        if (lowVersionsEnable) {
            log.debug("current is lower version getCodeSettingUrl...........");
            return getUrlFromConfigDomain(codeSettingOldUrl, "/api/v1/agent/getCodeSetting");
        }
        return getUrlFromConfigDomain(codeSettingUrl, "/api/v70/agent/getCodeSetting");
    }


    public String getJvmEndTimeUrl() {
        return getUrlFromConfigDomain(jvmEndTimeUrl, "/api/v1/agent/setJvmEndTime");
    }

    public String getFuseStateUrl() {
        return getUrlFromConfigDomain(fuseStateUrl, "/api/v1/agent/fuseHeart");
    }

    public String getAppRegisterUrl() {
        return getUrlFromConfigDomain(appRegisterUrl, "/v2/app/create");
    }

    public String getHostRegisterUrl() {
        return getUrlFromConfigDomain(hostRegisterUrl, "/v2/app/registerHost");
    }

    public String getLicenseControlUrl() {
        return getUrlFromConfigDomain(licenseControlUrl, "/v2/licence/verification");
    }

    public String getAgentStatusUrl() {
        return getUrlFromConfigDomain(agentStatusUrl, "/api/v1/agent/agentStatus");
    }

    public String getUrlFromSendDomain(String url, String uri) {
        if (sendDomainLists.size() == 1) {
            return url;
        } else if (sendDomainLists.size() > 1) {
            return getRandomDomain(sendDomainLists) + uri;
        }
        return url;
    }

    public String getUrlFromConfigDomain(String url, String uri) {
        if (configDomainLists.size() == 1) {
            return url;
        } else if (configDomainLists.size() > 1) {
            return getRandomDomain(configDomainLists) + uri;
        }
        return url;
    }

    /**
     * The list must be non-empty; both callers reach this only when its size is above 1.
     */
    private static String getRandomDomain(List<String> domains) {
        return domains.get(RandomUtil.nextInt(domains.size()));
    }

    public boolean isLowVersionsEnable() {
        return lowVersionsEnable;
    }

    private static String getGrpcIp(String url) {
        String ip = null;
        String[] urlArray = null;
        url = url.split(",")[0].trim();
        if (url.startsWith(https)) {
            urlArray = url.replace(https, "").trim().split("[:/]");
        }
        if (url.startsWith(http)) {
            urlArray = url.replace(http, "").trim().split("[:/]");
        }
        if (urlArray != null && urlArray.length > 0) {
            ip = urlArray[0];
        }
        return ip;
    }

    @Override
    public String toString() {
        // Prints the raw fields rather than getter results, so with several domains the URL lines
        // may show null or earlier values.
        String CHUANGFU_CHAR = "----";
        StringBuilder sb = new StringBuilder();
        // Below this log level the result is an empty string.
        if (IxnodorLogger.isLogLevel(4L)) {
            sb.append("\r\n");
            sb.append("sendDomain                    = [" + sendDomain + "] " + CHUANGFU_CHAR + "（上报数据域名）\r\n");
            sb.append("configDomain                  = [" + configDomain + "] " + CHUANGFU_CHAR + "（配置域名）\r\n");
            sb.append("sendDataUrl                   = [" + sendDataUrl + "] " + CHUANGFU_CHAR + "（数据上报接口）\r\n");
            sb.append("grpcIp                        = [" + grpcIp + "] " + CHUANGFU_CHAR + "（grpc数据上报ip）\r\n");
            sb.append("hearBeatUrl                   = [" + hearBeatUrl + "] " + CHUANGFU_CHAR + "（心跳接口）\r\n");
            sb.append("lastModifyOldUrl              = [" + lastModifyOldUrl + "] " + CHUANGFU_CHAR + "（低版本平台检测配置是否有更新接口）\r\n");
            sb.append("codeSettingOldUrl             = [" + codeSettingOldUrl + "] " + CHUANGFU_CHAR + "（低版本平台云端配置接口）\r\n");
            sb.append("lastModifyUrl                 = [" + lastModifyUrl + "] " + CHUANGFU_CHAR + "（检测配置是否有更新接口）\r\n");
            sb.append("codeSettingUrl                = [" + codeSettingUrl + "] " + CHUANGFU_CHAR + "（云端配置接口）\r\n");
            sb.append("jvmEndTimeUrl                 = [" + jvmEndTimeUrl + "] " + CHUANGFU_CHAR + "（JVM线程剖析结束同步接口）\r\n");
            sb.append("fuseStateUrl                  = [" + fuseStateUrl + "] " + CHUANGFU_CHAR + "（熔断状态上报接口）\r\n");
            sb.append("appRegisterUrl                = [" + appRegisterUrl + "] " + CHUANGFU_CHAR + "（应用注册接口）\r\n");
            sb.append("hostRegisterUrl               = [" + hostRegisterUrl + "] " + CHUANGFU_CHAR + "（主机注册接口）\r\n");
            sb.append("licenseControlUrl             = [" + licenseControlUrl + "] " + CHUANGFU_CHAR + "（license校验接口）\r\n");
            sb.append("agentStatusUrl                = [" + agentStatusUrl + "] " + CHUANGFU_CHAR + "（agent版本自动更新接口）\r\n");
            sb.append("lowVersionsEnable             = [" + lowVersionsEnable + "] " + CHUANGFU_CHAR + "（是否低版本平台6.x）\r\n");
        }
        return sb.toString();
    }
}
