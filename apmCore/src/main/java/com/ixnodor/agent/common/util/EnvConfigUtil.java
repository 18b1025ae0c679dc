/*
 * Overlays agent settings from the process environment onto a Properties object the caller
 * supplies. setPropertyByEnv calls readProperty once per setting, pairing an agent config key with
 * the name of the variable to read. readProperty tries the environment first, then a JVM system
 * property with the same name as the variable, and writes the trimmed value only when one was
 * found. Settings absent from both sources keep whatever the Properties already held, so calling
 * this after file-based values are loaded lets environment values replace them.
 */
package com.ixnodor.agent.common.util;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.Properties;

public class EnvConfigUtil {
    /**
     * Used only to record a failure while reading a single setting.
     */
    private static final AgentLog log = IxnodorLogger.getLog(EnvConfigUtil.class);


    /**
     * Mutates the given Properties in place; each readProperty call is independent, so one failing
     * lookup is logged and the remaining settings are still read.
     */
    public static void setPropertyByEnv(Properties properties) {
        // collector地址
        readProperty(properties, "ConfigDomain", "CW_CONFIG_SERVER");

        // Example: with CW_DATA_SERVER absent from the environment but passed as a system property
        // with value " host:8080 ", SendDomain is stored as "host:8080".
        readProperty(properties, "SendDomain", "CW_DATA_SERVER");

        // agent日志等级
        readProperty(properties, "agent.log.level", "CW_LOG_LEVEL");

        // agent日志版本不一致输出
        readProperty(properties, "agent.log.mismatch", "CW_LOG_MISMATCH");

        // licenseKey
        readProperty(properties, "LicenseKey", "CW_LICENSE_KEY");

        // 应用名称
        readProperty(properties, "appName", "CW_APP_NAME");

        // 自动appName
        readProperty(properties, "autoNaming", "CW_AUTO_NAMING");

        // all blacklist for agent transformers
        readProperty(properties, "agent.transform.black", "CW_AGENT_TRANSFORM_BLACK");

        // 前端js注入参数
        readProperty(properties, "js", "CW_JS_INJECT_ENV");

        // 需要js注入的url
        readProperty(properties, "jsEnvAdd", "CW_JS_INJECT_URI");

        // 前端js注入位置开关
        readProperty(properties, "js.inject.position", "CW_JS_INJECT_POSITION");

        // 方法级采样模式
        readProperty(properties, "tracer.stack.mode", "CW_TRACER_STACK_MODE");

        // 方法级白名单
        readProperty(properties, "tracer.stack.white", "CW_TRACER_STACK_WHITE");

        // 方法级黑名单
        readProperty(properties, "tracer.stack.black", "CW_TRACER_STACK_BLACK");

        // agent方法级采样时间
        readProperty(properties, "tracer.min.method.time", "CW_TRACER_MIN_TIME");

        // agent 方法级采样数量
        readProperty(properties, "tracer.max.stacks", "CW_TRACER_MAX_STACKS");

        // agent 传递sql执行时间
        readProperty(properties, "tracer.min.sql.method.time", "CW_TRACER_MIN_SQL");

        // agent传递nosql执行时间
        readProperty(properties, "tracer.min.nosql.method.time", "CW_TRACER_MIN_NOSQL");

        // 是否传递sql参数
        readProperty(properties, "sql.param", "CW_SQL_PARAMS");

        // agent是否启动异步化开关
        readProperty(properties, "tracer.asynchronous", "CW_TRACER_ASYNCHRONOUS");

        // agent线程池大小
        readProperty(properties, "tracer.threadpool", "CW_TRACE_THREADPOOL");

        // 是否传递nosql参数
        readProperty(properties, "nosql.param", "CW_NOSQL_PARAMS");

        // 传递sql语句白名单
        readProperty(properties, "tracer.sql.filter", "CW_FILTER_SQL");

        // 传递nosql语句白名单
        readProperty(properties, "tracer.nosql.filter", "CW_FILTER_NOSQL");

        // 数据传递压缩模式
        readProperty(properties, "send.compression.mode", "CW_COMPRESSION_MODE");

        // http header获取白名单
        readProperty(properties, "tracer.http.header", "CW_TRACER_HEADER");

        // http header缺省获取
        readProperty(properties, "tracer.http.header.default", "CW_TRACER_HEADER_DEFAULT");

        // 新 Spring Gateway 白名单
        readProperty(properties, "agent.gateway", "CW_TRACER_GATEWAY");

        // agent eureka相关白名单
        readProperty(properties, "agent.eureka", "CW_TRACER_EUREKA");
        
        // SQL追踪方式
        readProperty(properties, "sql.trace.mode", "CW_SQL_TRACE_MODE");

        // agent 所在服务器显示ip配置模式
        readProperty(properties, "agent.ip.mode", "CW_IP_MODE");

        readProperty(properties, "agent.physical.ip", "CW_PHYSICAL_IP");

        // From here the agent key is identical to the variable name, so these values are stored
        // under their CW_ or APM_ names unchanged instead of being renamed into dotted agent keys.
        readProperty(properties, "CW_SMARTAGENT_HOME", "CW_SMARTAGENT_HOME");
        readProperty(properties, "CW_SMARTAGENT", "CW_SMARTAGENT");
        readProperty(properties, "CW_ACCOUNT_ID", "CW_ACCOUNT_ID");
        readProperty(properties, "CW_HOST_ID", "CW_HOST_ID");
        readProperty(properties, "CW_CONTAINER_ID", "CW_CONTAINER_ID");
        readProperty(properties, "CW_INSTANCE_ID", "CW_INSTANCE_ID");
        readProperty(properties, "CW_AGENT_LOGDIR", "CW_AGENT_LOGDIR");
        // 各个功能模块的开关
        readProperty(properties, "APM_JAVA_COLLECT_DATA", "APM_JAVA_COLLECT_DATA");

        readProperty(properties, "APM_JAVA_PROCESS_DATA", "APM_JAVA_PROCESS_DATA");

        readProperty(properties, "APM_JAVA_SEND_DATA", "APM_JAVA_SEND_DATA");

        readProperty(properties, "APM_ORACLE_ENABLE", "APM_ORACLE_ENABLE");

        readProperty(properties, "APM_ORACLE_SQLUTIL_ENABLE", "APM_ORACLE_SQLUTIL_ENABLE");

        readProperty(properties, "APM_ORACLE_2P_ENABLE", "APM_ORACLE_2P_ENABLE");

        readProperty(properties, "APM_JAVA_PROCESS_AND_SEND", "APM_JAVA_PROCESS_AND_SEND");

        readProperty(properties, "APM_JAVA_FUSE_ENABLE", "APM_JAVA_FUSE_ENABLE");

        readProperty(properties, "APM_JAVA_LOG_ENABLE", "APM_JAVA_LOG_ENABLE");

        readProperty(properties, "APM_JAVA_CONFIG_ENABLE", "APM_JAVA_CONFIG_ENABLE");

        readProperty(properties, "APM_JAVA_SUBMIT_ENABLE", "APM_JAVA_SUBMIT_ENABLE");

        readProperty(properties, "APM_JAVA_URI_EXCLUDE_RULE_ENABLE", "APM_JAVA_URI_EXCLUDE_RULE_ENABLE");

        readProperty(properties, "APM_JAVA_METHOD_PARSE_ENABLE", "APM_JAVA_METHOD_PARSE_ENABLE");

        // Renamed pairs resume here: the dotted agent key differs from the CW_ variable that
        // supplies it.
        readProperty(properties, "lower.versions.enable", "CW_LOWER_VERSIONS_ENABLE");

        readProperty(properties, "traceid.inject.log.enable", "CW_LOG_TRACEID_ENABLE");

        // 切换grpc开关
        readProperty(properties, "switch.grpc.mode", "CW_SWITCH_GRPC_MODE");

        // 多租户开关
        readProperty(properties, "grpc.multi.enable", "CW_GRPC_MULTI_ENABLE");

        // 通知grpc端口
        readProperty(properties, "grpc.connect.port", "CW_GRPC_CONNECT_PORT");

        // 通知grpc超时时长
        readProperty(properties, "grpc.send.time.out", "CW_GRPC_SEND_TIME_OUT");

    }

    /**
     * Looks up envConfigKey and, if a non-empty value is found, stores it under agentConfigKey;
     * nothing is written or removed when both sources are empty, so an existing entry survives.
     */
    private static void readProperty(Properties properties, String agentConfigKey, String envConfigKey) {
        try {
            // The environment takes precedence; a system property is consulted only when the
            // variable is missing or empty.
            String envValue = System.getenv(envConfigKey);
            if (StringUtil.isEmpty(envValue)) {
                // The fallback property uses the environment variable's name, not the agent key,
                // e.g. -DCW_APP_NAME=demo rather than -DappName=demo.
                envValue = System.getProperty(envConfigKey);
            }
            if (!StringUtil.isEmpty(envValue)) {
                // Leading and trailing whitespace is dropped before storing, so "  demo " is saved
                // as "demo".
                properties.setProperty(agentConfigKey, envValue.trim());
            }
        } catch (Exception e) {
            // Any failure, such as a SecurityException from getenv or getProperty, is logged and
            // swallowed so the caller keeps reading the other settings.
            log.error("read property from env error: ", e);
        }
    }
}
