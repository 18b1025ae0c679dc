/*
 * Reports JVM heap usage as a percent of the maximum heap, read from the JMX Memory bean over the
 * "java" connection, as the getCurrPercent value for its AResourceFuse parent.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.common.util.ObjectInspector;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.mbeans.MBeanServerRegistry;

import java.lang.management.MemoryUsage;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeDataSupport;

/**
 * @description Jvm内存熔断、恢复处理器
 */
public class JvmMemFuseProcessor extends AResourceFuse {
    private MBeanServerConnection conn = null;
    private MBeanServerRegistry mbsRegistry;
    /**
     * Keeps the last computed percent, which is returned again when no connection is available.
     */
    public double memPercent = 0;

    public JvmMemFuseProcessor(AgentInstance agentInstance) {
        super("JVM Heap");
        mbsRegistry = agentInstance.getMBeanServerRegistry();
    }

    /**
     * 设置熔断资源类配置属性
     * @param conf
     */
    @Override
    public void setFusedConfig(AgentConfig conf) {
        setBusyMaxCount(conf.getFuseModel().getFuseJvmMemBusyMaxCount(), 3);
        setFreeMaxCount(conf.getFuseModel().getFuseJvmMemFreeMaxCount(), 3);
    }

    @Override
    public double getCurrPercent() {
        try {
            conn = mbsRegistry.lookup("java");
            if (conn == null) {
                log.warn("jmx conn is not initialize, will return Default value %s", memPercent);
                return memPercent;
            }
            Set<ObjectName> heapAndNoHeap = ObjectInspector.queryNames(conn, "java.lang:type=Memory");
            ObjectName heapAndNoHeapName = heapAndNoHeap.iterator().next();
            MemoryUsage heapMem = MemoryUsage.from((CompositeDataSupport) conn.getAttribute(heapAndNoHeapName, "HeapMemoryUsage"));
            long maxHeap = heapMem.getMax();
            long usedHeap = heapMem.getUsed();
            log.info("Jvm Heap Max : %s", maxHeap);
            log.info("Jvm Heap Used : %s", usedHeap);
            //*10000/100 double取值2位小数
            memPercent = usedHeap * 10000L / maxHeap / 100.0;
            return memPercent;
        } catch (Exception ex) {
            log.error("Jvm Heap Exception : ", ex);
            // Returns 0.0 but leaves memPercent at its previous value.
            return 0.0;
        }
    }
}
