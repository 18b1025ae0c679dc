/*
 * Reads the plugin selection and the per-plugin switches from the Properties into plain fields
 * exposed through getters. resetConfig overwrites each field from its key, and every default
 * passed there equals the field's initial value. A missing key therefore leaves the same value a
 * fresh instance has. toString reports the values only at log level 4.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.Properties;

/**
 * <p>
 * 插件配置模型
 * <p>
 * ========================================================================
 * project agent
 * <p>
 * ========================================================================
 */
public class ConfigPluginModel extends AbstractBaseConfig implements IConfigBase {
    /**
     * 插件采集类型，默认：1。
     * 1 - 包含类型，即只采集plugin.enable.lists配置项设置的插件，如果该配置项设置为ALL，则全部插件都采集，设置为NONE，则全部都不采集；
     * 2 - 排除类型，即plugin.enable.lists配置项设置的插件不采集，其他都采集，如果该配置项设置为ALL，则全部都不采集，设置为NONE，则全部都采集；
     */
    private int pluginEnableType = 1;

    /**
     * 插件列表，默认：ALL
     */
    private String pluginEnableLists = "ALL";

    /**
     * 排除列表
     */
    private String pluginExclude = "";

    /**
     * 排除列表默认
     */
    private String pluginExcludeDefault = "";

    /**
     * 是否生效agent.gateway
     */
    private boolean agentGateway = false;

    /**
     * 是否生效agent.eureka
     */
    private boolean agentEureka = false;

    /**
     * tongweb拦截
     */
    private String pluginTongWebIntercept = "com.tongweb.catalina.core.ThanosStandardEngineValve.invoke";

    /**
     * BES插件是否生效
     */
    private boolean pluginBesEnable = false;

    public ConfigPluginModel() {
    }

    @Override
    public void resetConfig(Properties p) {
        // Fields are assigned in order. If reading one key throws, the fields before it hold new
        // values, the rest keep their previous values, and the exception is only logged.
        try {
            pluginEnableType = intCfg(p, "plugin.enable.type", 1);
            pluginEnableLists = stringCfg(p, "plugin.enable.lists", "ALL");
            // pluginExclude is filled from plugin.exclude.lists and pluginExcludeDefault from
            // plugin.exclude.default.lists; both default to an empty string.
            pluginExclude = stringCfg(p, "plugin.exclude.lists", "");
            pluginExcludeDefault = stringCfg(p, "plugin.exclude.default.lists", "");
            agentGateway = boolCfg(p, "agent.gateway", false);
            agentEureka = boolCfg(p, "agent.eureka", false);
            // The TongWeb setting is text holding a class-and-method name, with the
            // ThanosStandardEngineValve invoke method as its default.
            pluginTongWebIntercept = stringCfg(p, "plugin.tongweb.intercept", "com.tongweb.catalina.core.ThanosStandardEngineValve.invoke");
            pluginBesEnable = boolCfg(p, "plugin.bes.enable", false);
        } catch (Exception e) {
            log.error("Exception : ", e);
        }
    }

    /**
     * The getters return the values resetConfig last stored; they do not read the Properties
     * again.
     */
    public int getPluginEnableType() {
        return pluginEnableType;
    }

    public String getPluginEnableLists() {
        return pluginEnableLists;
    }

    public String getPluginExclude() {
        return pluginExclude;
    }

    public String getPluginExcludeDefault() {
        return pluginExcludeDefault;
    }

    public boolean isAgentGateway() {
        return agentGateway;
    }

    public boolean isAgentEureka() {
        return agentEureka;
    }

    public String getPluginTongWebIntercept() {
        return pluginTongWebIntercept;
    }

    public boolean isPluginBesEnable() {
        return pluginBesEnable;
    }

    @Override
    public String toString(){
        StringBuilder sb = new StringBuilder();
        // Below log level 4 the result is empty. At level 4 each field goes on its own
        // CRLF-terminated line together with its meaning.
        if(IxnodorLogger.isLogLevel(4L)) {
            sb.append("\r\n");
            sb.append("pluginEnableType              = [" + pluginEnableType + "] ----（插件采集类型，默认：1。1 - 包含类型，即只采集plugin.enable.lists配置项设置的插件，如果该配置项设置为ALL，则全部插件都采集，设置为NONE，则全部都不采集；2 - 排除类型，即plugin.enable.lists配置项设置的插件不采集，其他都采集，如果该配置项设置为ALL，则全部都不采集，设置为NONE，则全部都采集；）" + "\r\n");
            sb.append("pluginEnableLists             = [" + pluginEnableLists + "] ----（插件列表，默认：ALL）" + "\r\n");
            sb.append("pluginExclude                 = [" + pluginExclude + "] ----（）" + "\r\n");
            sb.append("pluginExcludeDefault          = [" + pluginExcludeDefault + "] ----（）" + "\r\n");
            sb.append("agentGateway                  = [" + agentGateway + "] ----（Gateway插件是否生效，默认：false）" + "\r\n");
            sb.append("agentEureka                   = [" + agentEureka + "] ----（Eureka插件是否生效，默认：false）" + "\r\n");
            sb.append("pluginTongWebIntercept        = [" + pluginTongWebIntercept + "] ----（TongWeb插件是否生效）" + "\r\n");
            sb.append("pluginBesEnable               = [" + pluginBesEnable + "] ----（Bes插件是否生效，默认：false）" + "\r\n");
        }
        return sb.toString();
    }
}
