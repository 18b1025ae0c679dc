/*
 * Measures the percent of CPU time the JVM spent in garbage collection since the previous call, as
 * the getCurrPercent value for its AResourceFuse parent. Each call reads summed collector time,
 * JVM uptime and processor count over the JMX connection named "java". It differences these
 * against the totals kept in lastInfoCache.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.common.util.ObjectInspector;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.mbeans.MBeanServerRegistry;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * @description GC耗时熔断、恢复处理器
 */
public class JvmGCTimeFuseProcessor extends AResourceFuse {
    private MBeanServerConnection conn = null;
    private MBeanServerRegistry mbsRegistry;

    /**
     * Holds "preUp" and "preGC", the uptime and GC total from the last successful sample.
     */
    private Map<String, Object> lastInfoCache = new HashMap<String, Object>();
    private Long upTime;
    private Integer nCPUs = 1;
    private double gcPercent = 0;

    public JvmGCTimeFuseProcessor(AgentInstance agentInstance) {
        super("JVM GCTime");
        mbsRegistry = agentInstance.getMBeanServerRegistry();
    }

    /**
     * 设置熔断资源类配置属性
     * @param conf
     */
    @Override
    public void setFusedConfig(AgentConfig conf) {
        setBusyMaxCount(conf.getFuseModel().getFuseJvmGCTimeBusyMaxCount(), 3);
        setFreeMaxCount(conf.getFuseModel().getFuseJvmGCTimeFreeMaxCount(), 3);
    }

    @Override
    public double getCurrPercent() {
        // Reset on every call, so a missing connection or a failure yields 0.0.
        gcPercent = 0.0;
        try {
            conn = mbsRegistry.lookup("java");
            if (conn == null) {
                log.warn("jmx conn is not initialize, will return Default value,%s", gcPercent);
                return gcPercent;
            }
            long gcTime = 0;
            Set<ObjectName> garbageCollectorNames = ObjectInspector.queryNames(conn, "java.lang:type=GarbageCollector,*");
            for (ObjectName on : garbageCollectorNames) {
                // CollectionTime is cumulative milliseconds per collector, summed over all
                // collectors.
                long time = (Long) conn.getAttribute(on, "CollectionTime");
                gcTime += time;
            }
            log.info("Jvm GC time : %s", gcTime);
            Set<ObjectName> runtime = ObjectInspector.queryNames(conn, "java.lang:type=Runtime");
            ObjectName runtimeName = runtime.iterator().next();
            this.upTime = (Long) conn.getAttribute(runtimeName, "Uptime");
            log.info("Jvm CPU uptime : %s", this.upTime);
            Set<ObjectName> operating = ObjectInspector.queryNames(conn, "java.lang:type=OperatingSystem");
            ObjectName operat = operating.iterator().next();
            this.nCPUs = (Integer) conn.getAttribute(operat, "AvailableProcessors");
            this.nCPUs = this.nCPUs < 1 ? 1 : this.nCPUs;
            log.info("");
            // The first sample only seeds the cache and returns 0.0.
            if (lastInfoCache.containsKey("preUp") && this.upTime > 0) {
                long upTimeDiff = this.upTime - (Long) lastInfoCache.get("preUp");
                long gcTimeDiff = gcTime - (Long) lastInfoCache.get("preGC");
                log.info("Jvm GC Time Diff : [%s]", gcTimeDiff);
                log.info("Jvm CPU upTime Diff : [%s]", upTimeDiff);
                // Equals gcTimeDiff*100/(upTimeDiff*nCPUs) rounded to two decimals. Example: 200
                // ms of GC over 10000 ms with 2 CPUs gives 1.0.
                gcPercent = Math.round((gcTimeDiff * 1000000) / (upTimeDiff * 10000.0 * nCPUs) * 100) / 100.0;
            }
            // Reached only when no exception occurred, so a failed read keeps the older baseline.
            lastInfoCache.put("preUp", this.upTime);
            lastInfoCache.put("preGC", gcTime);
        } catch (Exception ex) {
            log.warn("jvm gc time compute failed, will return Default value,%s, cause: %s", gcPercent, ex);
        }
        return gcPercent;
    }
}
