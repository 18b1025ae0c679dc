/*
 * Holds fourteen debug switches for the agent. resetConfig reads each switch from an uppercase
 * Properties key through boolCfg, passing false as the fallback, and the is... getters return the
 * switches as stored. toString gives a JSON dump of the model at one log level and an empty string
 * otherwise. Nothing here combines or cross-checks the switches; each is read and returned on its
 * own.
 */
package com.ixnodor.agent.core.config.model;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.JSONUtil;

import java.util.Properties;

/**
 * agent 调试配置
 */
public class ConfigDebugModel extends AbstractBaseConfig implements IConfigBase {

    /**
     * Used both as every field's initial value and as the fallback passed for every key in
     * resetConfig, so each switch is false before the first reset.
     */
    private static boolean DEFAULT_BOOLEAN = false;

    /** 是否开启数据收集调试 (默认 false) */
    private boolean debugCollect = DEFAULT_BOOLEAN;

    /** 是否开启数据处理调试 (默认 false) */
    private boolean debugProcess = DEFAULT_BOOLEAN;

    /** 是否开启数据发送调试 (默认 false) */
    private boolean debugSend = DEFAULT_BOOLEAN;

    /** 是否启用 oracle 处理模式 (默认 false) */
    private boolean debugOracle = DEFAULT_BOOLEAN;

    /** 是否启用 oracle SqlUtil 模式 (默认 false) */
    private boolean debugOracleSqlUtil = DEFAULT_BOOLEAN;

    /** 是否启用 oracle 2P 处理 (默认 false) */
    private boolean debugOracle2Processor = DEFAULT_BOOLEAN;

    /** 是否开启处理并发送模式 (默认 false) */
    private boolean debugProcessAndSend = DEFAULT_BOOLEAN;

    /** 是否开启熔断日志调试模式 (默认 false) */
    private boolean debugFuseEnable = DEFAULT_BOOLEAN;

    /** 是否开启日志调试模式 (默认 false) */
    private boolean debugLogEnable = DEFAULT_BOOLEAN;

    /** 是否开启配置日志调试模式 (默认 false) */
    private boolean debugConfigEnable = DEFAULT_BOOLEAN;

    /** 是否开启上报日志调试模式 (默认 false) */
    private boolean debugSubmitEnable = DEFAULT_BOOLEAN;

    /** 是否开启URL排除规则日志调试模式 (默认 false) */
    private boolean debugUrlExcludeRuleEnable = DEFAULT_BOOLEAN;

    /** 是否开启方法描述符解析日志调试模式 (默认 false) */
    private boolean debugMethodDescParseEnable = DEFAULT_BOOLEAN;

    /** 是否关闭native方法 (默认 false) */
    private boolean debugNativeMethodDisable = DEFAULT_BOOLEAN;

    @Override
    public void resetConfig(Properties original) {
        try {
            // Key names do not always mirror field names: debugCollect comes from
            // APM_JAVA_COLLECT_DATA, and debugOracle2Processor comes from APM_ORACLE_2P_ENABLE.
            debugCollect = boolCfg(original,"APM_JAVA_COLLECT_DATA", DEFAULT_BOOLEAN);
            debugProcess = boolCfg(original,"APM_JAVA_PROCESS_DATA",DEFAULT_BOOLEAN);
            debugSend = boolCfg(original,"APM_JAVA_SEND_DATA",DEFAULT_BOOLEAN);
            debugOracle = boolCfg(original,"APM_ORACLE_ENABLE", DEFAULT_BOOLEAN);
            debugOracleSqlUtil = boolCfg(original,"APM_ORACLE_SQLUTIL_ENABLE", DEFAULT_BOOLEAN);
            debugOracle2Processor = boolCfg(original,"APM_ORACLE_2P_ENABLE", DEFAULT_BOOLEAN);
            debugProcessAndSend = boolCfg(original,"APM_JAVA_PROCESS_AND_SEND",DEFAULT_BOOLEAN);
            debugFuseEnable = boolCfg(original,"APM_JAVA_FUSE_ENABLE",DEFAULT_BOOLEAN);
            debugLogEnable = boolCfg(original,"APM_JAVA_LOG_ENABLE",DEFAULT_BOOLEAN);
            debugConfigEnable = boolCfg(original,"APM_JAVA_CONFIG_ENABLE",DEFAULT_BOOLEAN);
            debugSubmitEnable = boolCfg(original,"APM_JAVA_SUBMIT_ENABLE",DEFAULT_BOOLEAN);
            // The key spells URI, while the field and getter spell Url.
            debugUrlExcludeRuleEnable = boolCfg(original,"APM_JAVA_URI_EXCLUDE_RULE_ENABLE",DEFAULT_BOOLEAN);
            // Read from APM_JAVA_METHOD_PARSE_ENABLE, whose name lacks the Desc found in the field
            // name.
            debugMethodDescParseEnable = boolCfg(original,"APM_JAVA_METHOD_PARSE_ENABLE",DEFAULT_BOOLEAN);
            debugNativeMethodDisable = boolCfg(original,"APM_JAVA_NATIVE_METHOD_DISABLE",DEFAULT_BOOLEAN);
        } catch (Exception e) {
            // On an exception, switches assigned before it hold their new values, and the rest
            // keep their previous ones.
            log.error("Exception : ", e);
        }
    }

    public boolean isDebugCollect(){
        // Each getter returns its field as last assigned by resetConfig, or false before the first
        // reset.
        return this.debugCollect;
    }

    public boolean isDebugProcess(){
        return this.debugProcess;
    }

    public boolean isDebugSend(){
        return this.debugSend;
    }

    public boolean isDebugOracle(){
        return this.debugOracle;
    }

    public boolean isDebugOracleSqlUtil(){
        return this.debugOracleSqlUtil;
    }

    public boolean isDebugOracle2Processor(){
        return this.debugOracle2Processor;
    }

    public boolean isDebugProcessAndSend(){
        return this.debugProcessAndSend;
    }

    public boolean isDebugFuseEnable(){
        return this.debugFuseEnable;
    }

    public boolean isDebugLogEnable(){
        return this.debugLogEnable;
    }

    public boolean isDebugConfigEnable(){
        return this.debugConfigEnable;
    }

    public boolean isDebugSubmitEnable(){
        return this.debugSubmitEnable;
    }

    public boolean isDebugUrlExcludeRuleEnable() {
        return this.debugUrlExcludeRuleEnable;
    }

    public boolean isDebugMethodDescParseEnable() {
        return debugMethodDescParseEnable;
    }

    public boolean isDebugNativeMethodDisable() {
        // Returns the value read from APM_JAVA_NATIVE_METHOD_DISABLE.
        return debugNativeMethodDisable;
    }

    @Override
    public String toString() {
        String str = "";
        // Serialises the whole model with JSONUtil only when IxnodorLogger.isLogLevel(4L) holds;
        // otherwise the result is an empty string.
        if (IxnodorLogger.isLogLevel(4L)) {
            str = JSONUtil.toJSONString(this);
        }
        return str;
    }
}
