/*
 * Copies settings received from the server onto local property keys in the inherited properties.
 * parse accepts two shapes: a RemoteAgentConfigAdapter carrying fuse thresholds, agent state and
 * sampling, and a RemoteAgentConfig carrying advanced, collection, SQL, stack, black/white and
 * request settings. Any other object only triggers the log line. Every value passes through
 * setServerProperty, which trims it and skips nulls, so fields the server leaves out keep their
 * earlier values. The properties are never cleared between calls, and an exception partway through
 * is logged and keeps whatever was already written.
 */
package com.ixnodor.agent.core.config.impl;

import com.ixnodor.agent.common.remoteconfig.RemoteAgentConfig;
import com.ixnodor.agent.common.remoteconfig.adapter.RemoteAgentConfigAdapter;
import com.ixnodor.agent.core.config.AgentConfig;

/**
 * 服务器配置信息
 *
 */
public class ServerConfigImpl extends AbstractConfig {

    /**
     * Lock object for the double-checked creation in getInstance.
     */
    private static byte[] byteLock = new byte[0];
    private static volatile ServerConfigImpl instance;


    public static ServerConfigImpl getInstance() {
        if (instance == null) {
            synchronized (byteLock) {
                if (instance == null) {
                    instance = new ServerConfigImpl();
                }
            }
        }
        return instance;
    }

    @Override
    public void parse(Object obj) {
        try {

            // The adapter type is tested first, so an object matching both types is handled only
            // as an adapter.
            if (obj instanceof RemoteAgentConfigAdapter) {
                RemoteAgentConfigAdapter remoteAgentConfigAdapter = (RemoteAgentConfigAdapter) obj;
                //熔断配置
                if (remoteAgentConfigAdapter.getFuse_rules() != null) {
                    // The eight fuse keys pair a usage threshold with a recovery percentage for
                    // heap, GC time, system memory and system CPU.
                    setServerProperty("fuse.heap.usedpercent", remoteAgentConfigAdapter.getFuse_rules().getHeap_mem());
                    setServerProperty("fuse.jvm.heap.recovery.percent", remoteAgentConfigAdapter.getFuse_rules().getHeap_mem_float());
                    setServerProperty("fuse.gc.timepercent", remoteAgentConfigAdapter.getFuse_rules().getGC_cpu());
                    setServerProperty("fuse.jvm.gc.recovery.percent", remoteAgentConfigAdapter.getFuse_rules().getGC_cpu_float());
                    setServerProperty("fuse.sysmem.usedpercent", remoteAgentConfigAdapter.getFuse_rules().getMem());
                    setServerProperty("fuse.sys.mem.recovery.percent", remoteAgentConfigAdapter.getFuse_rules().getMem_float());
                    setServerProperty("fuse.syscpu.timepercent", remoteAgentConfigAdapter.getFuse_rules().getCPU());
                    setServerProperty("fuse.sys.cpu.recovery.percent", remoteAgentConfigAdapter.getFuse_rules().getCPU_float());
                }
                //其他配置
                setServerProperty("agent.state", remoteAgentConfigAdapter.getAgent_state());
                setServerProperty("sample.percent", remoteAgentConfigAdapter.getSampling());

            } else if (obj instanceof RemoteAgentConfig) {
                RemoteAgentConfig agentConfig = (RemoteAgentConfig) obj;
                // Every key in this block depends on the advanced settings being present.
                if (agentConfig.getAdvanced_settings() != null) {
                    setServerProperty("license.cycle.interval", agentConfig.getAdvanced_settings().getLicense_check_circle());

                    //Transform黑名单
                    setServerProperty("agent.transform.black", agentConfig.getAdvanced_settings().getTransform_blacklist());

                    //日志配置
                    if (agentConfig.getAdvanced_settings().getLog_rule() != null) {
                        // Log level, file count, size, exception printing and validity are each
                        // copied one to one.
                        setServerProperty("agent.log.level", agentConfig.getAdvanced_settings().getLog_rule().getLog_level());
                        setServerProperty("agent.log.num", agentConfig.getAdvanced_settings().getLog_rule().getLog_num());
                        setServerProperty("agent.log.size", agentConfig.getAdvanced_settings().getLog_rule().getLog_size());
                        setServerProperty("agent.log.exceptions", agentConfig.getAdvanced_settings().getLog_rule().getPrint_error_stack());
                        setServerProperty("agent.log.valid", agentConfig.getAdvanced_settings().getLog_rule().getValid());

                        // Only numeric recovery times are used; -2 marks a value that could not be
                        // parsed. For example, "-1" sets reset to "false", "30" sets reset to
                        // "true", and "abc" sets nothing. In both set cases the times key gets the
                        // original string, not the parsed int. A literal "-2" is treated the same
                        // as an unparsable value.
                        if (agentConfig.getAdvanced_settings().getLog_rule().getAuto_recovery_time() != null) {
                            int auto_recovery_time = -2;
                            try {
                                auto_recovery_time = Integer.parseInt(agentConfig.getAdvanced_settings().getLog_rule().getAuto_recovery_time());
                            } catch (Exception exx) {
                            }
                            if (auto_recovery_time != -2) {
                                if (auto_recovery_time == -1) {
                                    setServerProperty("agent.log.level.reset", "false");
                                    setServerProperty("agent.log.level.reset.times", agentConfig.getAdvanced_settings().getLog_rule().getAuto_recovery_time());
                                } else {
                                    setServerProperty("agent.log.level.reset", "true");
                                    setServerProperty("agent.log.level.reset.times", agentConfig.getAdvanced_settings().getLog_rule().getAuto_recovery_time());
                                }
                            }
                        }
                    }


                    //Monitor发送配置
                    if (agentConfig.getAdvanced_settings().getSend_rule() != null) {
                        // The four send-rule values map to the batch count, batch size, batch
                        // sleep and policy sleep keys.
                        setServerProperty("process.batch.count", agentConfig.getAdvanced_settings().getSend_rule().getSend_max_num());
                        setServerProperty("process.batch.size", agentConfig.getAdvanced_settings().getSend_rule().getSend_max_size());
                        setServerProperty("process.batch.sleep.time", agentConfig.getAdvanced_settings().getSend_rule().getSend_sleep());
                        setServerProperty("process.policy.sleep.time", agentConfig.getAdvanced_settings().getSend_rule().getSend_time_out());
                    }


                    //熔断配置
                    if (agentConfig.getAdvanced_settings().getFuse_check_rule() != null) {
                        // Busy and free check counts are set as pairs for JVM heap, JVM GC time,
                        // host memory and host CPU.
                        setServerProperty("fuse.jvm.heapused.busy.max.count", agentConfig.getAdvanced_settings().getFuse_check_rule().getJvm_mem_check());
                        setServerProperty("fuse.jvm.heapused.free.max.count", agentConfig.getAdvanced_settings().getFuse_check_rule().getRecovery_mem_check());
                        setServerProperty("fuse.jvm.gctime.busy.max.count", agentConfig.getAdvanced_settings().getFuse_check_rule().getJvm_gc_check());
                        setServerProperty("fuse.jvm.gctime.free.max.count", agentConfig.getAdvanced_settings().getFuse_check_rule().getRecovery_gc_check());

                        setServerProperty("fuse.sys.memused.busy.max.count", agentConfig.getAdvanced_settings().getFuse_check_rule().getHost_mem_check());
                        setServerProperty("fuse.sys.memused.free.max.count", agentConfig.getAdvanced_settings().getFuse_check_rule().getRecovery_host_check());
                        setServerProperty("fuse.sys.cpuused.busy.max.count", agentConfig.getAdvanced_settings().getFuse_check_rule().getHost_cpu_check());
                        setServerProperty("fuse.sys.cpuused.free.max.count", agentConfig.getAdvanced_settings().getFuse_check_rule().getRecovery_cpu_check());

                        // Also sets the normal and busy fuse check intervals and the limits for
                        // heartbeat and send errors.
                        setServerProperty("fuse.cycle.interval", agentConfig.getAdvanced_settings().getFuse_check_rule().getFuse_check_circle());
                        setServerProperty("fuse.cycle.busy.interval", agentConfig.getAdvanced_settings().getFuse_check_rule().getFuse_check_fast());
                        setServerProperty("fuse.heartbeat.exc.max.count", agentConfig.getAdvanced_settings().getFuse_check_rule().getHeartbeat_exception_check());
                        setServerProperty("fuse.senderror.max.count", agentConfig.getAdvanced_settings().getFuse_check_rule().getSend_exception_check());
                    }
                }


                if (agentConfig.getCollect_settings() != null) {
                    // These collection switches are copied as raw strings, unlike the SQL and
                    // request flags below, which are normalized.
                    setServerProperty("jvm.threadpool.enable", agentConfig.getCollect_settings().getThread_pool());
                    setServerProperty("sql.dbcp.enable", agentConfig.getCollect_settings().getDatabase_connection_pool());
                    setServerProperty("sql.plain.enable", agentConfig.getCollect_settings().getSql_execution_plan());
                    setServerProperty("tracer.asynchronous", agentConfig.getCollect_settings().getAsynchronous_stack());
                }

                if (agentConfig.getSql_config() != null) {
                    // The explain threshold is stored as given, before the desensitization flags
                    // are normalized.
                    setServerProperty("sql.plain.time", agentConfig.getSql_config().getSql_explain_threshold());
                    String sql_value = agentConfig.getSql_config().getSql_desensitized();
                    if (sql_value != null) {
                        // The flag becomes "true" only for "1" or "true" after trimming; any other
                        // non-null value becomes "false". For example, "TRUE" and "yes" both
                        // become "false" because equals is case-sensitive. A null stays null, so
                        // the key is left unchanged.
                        if (sql_value.trim().equals("1") || sql_value.trim().equals("true")) {
                            sql_value = "true";
                        } else {
                            sql_value = "false";
                        }
                    }
                    setServerProperty("sql.param", sql_value);

                    String nosql_value = agentConfig.getSql_config().getNosql_desensitized();
                    if (nosql_value != null) {
                        // Normalized by the same rule as the SQL flag: only "1" or "true" after
                        // trimming give "true".
                        if (nosql_value.trim().equals("1") || nosql_value.trim().equals("true")) {
                            nosql_value = "true";
                        } else {
                            nosql_value = "false";
                        }
                    }
                    setServerProperty("nosql.param", nosql_value);
                }

                if (agentConfig.getStack_settings() != null) {
                    // Minimum method time and maximum stack depth are copied as raw strings.
                    setServerProperty("tracer.min.method.time", agentConfig.getStack_settings().getMin_time());
                    setServerProperty("tracer.max.stacks", agentConfig.getStack_settings().getStack_level());
                }

                if (agentConfig.getBlack_white_settings() != null) {
                    // The mode, blacklist and whitelist strings are stored under the tracer.stack
                    // keys without any validation here.
                    setServerProperty("tracer.stack.mode", agentConfig.getBlack_white_settings().getBlack_white_list());
                    setServerProperty("tracer.stack.black", agentConfig.getBlack_white_settings().getBlack_list());
                    setServerProperty("tracer.stack.white", agentConfig.getBlack_white_settings().getWhite_list());
                }

                if (agentConfig.getRequest_config() != null) {
                    String get_post = agentConfig.getRequest_config().getGet_post();
                    if (get_post != null) {
                        // The POST-parameter flag uses the same "1"/"true" normalization as the
                        // SQL flags.
                        if (get_post.trim().equals("1") || get_post.trim().equals("true")) {
                            get_post = "true";
                        } else {
                            get_post = "false";
                        }
                    }
                    setServerProperty("tracer.request.post.param", get_post);

                    String add_server = agentConfig.getRequest_config().getAdd_server();
                    if (add_server != null) {
                        // The add-server value, normalized the same way, sets the end-to-end
                        // tracing flag.
                        if (add_server.trim().equals("1") || add_server.trim().equals("true")) {
                            add_server = "true";
                        } else {
                            add_server = "false";
                        }
                    }
                    setServerProperty("tracer.endtoend.enable", add_server);
                }
            }

            // Logs the merged properties after either branch, or directly when the object matched
            // neither type.
            log.info("Server Config = [%s]", getProperties().toString());
        } catch (Exception ex) {
            // Exceptions are logged and swallowed, so callers cannot tell whether parsing
            // completed.
            this.log.error("Exception : ", ex);
        }
    }


    /**
     * Writes into the object returned by getProperties. Only null is skipped: an empty or blank
     * string is stored as an empty value after trimming.
     */
    private void setServerProperty(String localConfigKey, String serverVal) {
        if (serverVal != null) {
            getProperties().setProperty(localConfigKey, serverVal.trim());
        }
    }


    @Override
    public void refresh() {
        AgentConfig.getInstance().refresh();
    }


    /**
     * Clears only the singleton reference; the next getInstance call builds a new object with
     * empty server properties.
     */
    @Override
    public void reset() {
        instance = null;
    }
}
