/*
 * Builds one snapshot of JVM health as a map: fixed header fields and agent identity from
 * configuration, then heap and non-heap memory, memory pools, per-collector GC deltas, runtime
 * data, process CPU usage and thread statistics. collectJVMInfo calls the getJvm* helpers in a
 * fixed order, and each helper writes into the same report map. Each helper catches its own
 * exceptions, so a failing section only leaves its own keys out. The previous CPU time and uptime
 * live in the instance's lastInfoCache, and the previous GC totals live in a static map shared by
 * all instances, so the CPU and GC figures are deltas since the last call. getJvmRuntime must run
 * before getJvmOperatingSystem because the CPU calculation reads the uptime it stores, and thread
 * dumps are handed to a lazily created ThreadProcessor.
 */
package com.ixnodor.agent.core.jvm;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.AgentUtil;
import com.ixnodor.agent.common.util.IDUtil;
import com.ixnodor.agent.common.util.JVMUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.mbeans.MBeanServerRegistry;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

public class JvmProcessor {
    private static AgentLog log = IxnodorLogger.getLog(JvmProcessor.class);
    /**
     * JVM uptime in milliseconds, written by getJvmRuntime and read by getJvmOperatingSystem in
     * the same collection.
     */
    private Long upTime;
    private Long processCpuTime;
    /**
     * Kept across calls: when no previous sample exists yet, the last value (initially 0.001) is
     * reported again.
     */
    private double cpuUsage = 0.001;
    /**
     * Available processor count, clamped to at least 1 so the CPU formula never divides by zero
     * cores.
     */
    private Integer nCPUs = 1;
    /**
     * Connection looked up again on every collection; getJvmOperatingSystem is its only user.
     */
    private MBeanServerConnection conn = null;

    /**
     * Holds "preCpu" (process CPU time) and "preUp" (uptime) from the previous sample, the
     * baseline for the CPU usage delta.
     */
    private Map<String, Object> lastInfoCache = new HashMap<String, Object>();

    private MBeanServerRegistry mbsRegistry;

    /**
     * Static, so it is shared by every instance: last absolute collection count and time per
     * collector name, the baseline for GC deltas.
     */
    private static Map<String, GcModel> lastGcs = new HashMap<String, GcModel>();
    private String localIp;
    private long jvmPeriod;
    private String jvmId = "";
    /**
     * -1 means not computed yet; once set it keeps the same value for the life of the class.
     */
    private static long process_jvm_id = -1;
    /**
     * Zero-length array used only as the monitor guarding the id computation.
     */
    private static byte[] jvmidlock = new byte[0];
    private boolean analysisAllThread;
    private ThreadProcessor threadProcessor;

    /**
     * Derives the id from the configured sip and the process path through IDUtil.createId. The
     * value is checked again inside the lock so that concurrent first callers compute it only
     * once.
     */
    public static long getProcessJvmID() {
        if (process_jvm_id == -1) {
            synchronized (jvmidlock) {
                if (process_jvm_id == -1) {
                    String processJvmDesc = AgentConfig.getInstance().getBasicModel()
                            .getSip()
                            + ":"
                            + AgentUtil.getProcessPath();
                    process_jvm_id = IDUtil.createId(processJvmDesc);
                }
            }
        }
        return process_jvm_id;
    }

    /**
     * Only the registry is taken from agentInstance; jvmId is replaced by the value passed to
     * every collectJVMInfo call.
     */
    public JvmProcessor(AgentInstance agentInstance, String jvmId) {
        this.mbsRegistry = agentInstance.getMBeanServerRegistry();
        this.jvmId = jvmId;
    }



    /**
     * analysis asks for a dump of every live thread, and period is passed on to the per-thread CPU
     * usage calculation. Returns a map whose only key "value" holds the report, or null if
     * building the header, the lookup or the URL encoding throws, because the helpers swallow
     * their own failures.
     */
    public Map<String, Object> collectJVMInfo(boolean analysis, String jvmId, long period) {
        this.analysisAllThread = analysis;
        this.jvmId = jvmId;
        this.jvmPeriod = period;

        Map<String, Object> maps = new HashMap<String, Object>();
        try {

            // Constant header values that identify this record type and mark it successful.
            maps.put("service_qualifier","214x1000");
            // service type 为214
            maps.put("service_type", 214);

            // 状态 1:成功
            maps.put("resp_status", 1);

            // 数据版本
            maps.put("data_version", AgentConfig.getInstance().getBasicModel().getDataVersion());

            // 线程
            maps.put("ti", Thread.currentThread().getId() + "");
            maps.put("tn", Thread.currentThread().getName());

            //账号id
            maps.put("account_id", AgentConfig.getInstance().getBasicModel().getAccountId());
            //host_id
                maps.put("host_id", AgentConfig.getInstance().getBasicModel().getHostId());

            maps.put("agent_id", AgentConfig.getInstance().getBasicModel().getAgentId());

            //应用名
                maps.put("appname_raw", AgentConfig.getInstance().getBasicModel().getAppName());
            //应用id
                maps.put("app_id", AgentConfig.getInstance().getBasicModel().getAppId());
            //uuid
            maps.put("uuid_raw", jvmId);

            // Must be refreshed before getJvmOperatingSystem, which reads the OperatingSystem
            // attributes through this connection.
            conn = mbsRegistry.lookup("java");

            // The configured sip is read once and then reused for later collections.
            if (StringUtil.isEmpty(localIp)) {
                localIp = AgentConfig.getInstance().getBasicModel().getSip();
            }

            // Same ip:path shape as the process id source. URL-encoding turns "host:/opt/app" into
            // "host%3A%2Fopt%2Fapp".
            String userDir = localIp + ":" + AgentUtil.getProcessPath();

            maps.put("sip", localIp);
            maps.put("process_jvm_id", getProcessJvmID());
            maps.put("user_dir_raw", URLEncoder.encode(userDir, "UTF-8"));

            // 采样时间点
            maps.put("jvmColltime", System.currentTimeMillis());

            //获取jvm堆内存
            getJvmMemory(maps);
            //获取jvm内存池
            getJvmMemoryPool(maps);
            //获取JvmGC
            getJvmGC(maps);
            //获取Jvm运行环境
            getJvmRuntime(maps);
            //获取OS情况
            getJvmOperatingSystem(maps);
            //获取线程
            getJvmThread(maps);

            // The report is nested under "value" rather than returned directly.
            HashMap<String, Object> msgJSON = new HashMap<String, Object>();
            msgJSON.put("value", maps);
            return msgJSON;
        } catch (Exception ex) {
            log.error("collectJVMInfo Exception : ", ex);
        }

        return null;
    }

    /**
     * 获取jvm堆内存
     */
    private void getJvmMemory(Map<String, Object> report) {
        // Heap and non-heap usage are each written as Max/Used/Committed; per MemoryUsage, Max is
        // -1 when undefined. If the non-heap read fails, the heap entry already put stays in the
        // report.
        try {
            MemoryMXBean memorybean = ManagementFactory.getMemoryMXBean();
            MemoryUsage heapMem = memorybean.getHeapMemoryUsage();
            Map<String, Object> heapMap = new HashMap<String, Object>();

            heapMap.put("Max", heapMem.getMax());
            heapMap.put("Used", heapMem.getUsed());
            heapMap.put("Committed", heapMem.getCommitted());

            report.put("heapMem", heapMap);
            log.info("JVM HeapMemoryUsage Max = [%s], Committed = [%s], Used = [%s]", heapMem.getMax(), heapMem.getCommitted(), heapMem.getUsed());

            MemoryUsage noHeapMem = memorybean.getNonHeapMemoryUsage();
            Map<String, Object> noheapMap = new HashMap<String, Object>();

            noheapMap.put("Max", noHeapMem.getMax());
            noheapMap.put("Used", noHeapMem.getUsed());
            noheapMap.put("Committed", noHeapMem.getCommitted());

            report.put("noHeapMem", noheapMap);
            log.info("JVM NonHeapMemoryUsage Max = [%s], Committed = [%s], Used = [%s]", noHeapMem.getMax(), noHeapMem.getCommitted(), noHeapMem.getUsed());
        } catch (Exception ex) {
            log.warn("getJvmMemory Exception : ", ex);
        }
    }

    /**
     * 获取jvm内存池
     */
    private void getJvmMemoryPool(Map<String, Object> report) {
        // Always put under nest_memPool, even when empty or only partly filled after an exception.
        List<Map<String, Object>> memPool = new ArrayList<Map<String, Object>>();//内存池
        try {
            //获取所有内存池
            List<MemoryPoolMXBean> lists = ManagementFactory.getMemoryPoolMXBeans();
            // One entry per memory pool, with usage read at this moment rather than as a delta.
            for (int i = 0; i < lists.size(); i++) {
                MemoryPoolMXBean bean = lists.get(i);
                MemoryUsage usage = bean.getUsage();
                Map<String, Object> me = new HashMap<String, Object>();
                me.put("name_raw", bean.getName());
                me.put("max", usage.getMax());
                me.put("used", usage.getUsed());
                me.put("committed", usage.getCommitted());

                memPool.add(me);
                log.info("JVM MemoryPool [%s], Max = [%s], Committed = [%s], Used = [%s]", bean.getName(), usage.getMax(), usage.getCommitted(), usage.getUsed());
            }
        } catch (Exception ex) {
            log.warn("getJvmMemoryPool Exception : ", ex);
        }
        report.put("nest_memPool", memPool);
    }

    /**
     * 获取JvmGC
     */
    private void getJvmGC(Map<String, Object> report) {
        // Reports, per collector, how many collections and how much time occurred since the
        // previous call. Example: a previous count of 10 and time of 200 ms, with 13 and 260 ms
        // now, gives count 3 and time 60. Collectors with no new collections are left out.
        List<Map<String, Object>> gcsList = new ArrayList<Map<String, Object>>();

        try {
            List<GarbageCollectorMXBean> lists = ManagementFactory.getGarbageCollectorMXBeans();
            GcModel gc = null;
            GcModel lastgc = null;
            long count = 0;
            long time = 0;
            for (int i = 0; i < lists.size(); i++) {
                GarbageCollectorMXBean bean = lists.get(i);
                gc = new GcModel();
                String gcname = bean.getName();
                count = bean.getCollectionCount();
                time = bean.getCollectionTime();
                log.info("JVM GC Curr Name = [%s], Count = [%s], Time = [%s]", bean.getName(), bean.getCollectionCount(), bean.getCollectionTime());
                lastgc = lastGcs.get(gcname);
                gc.setName_raw(gcname);
                // First time this collector is seen: the cumulative totals are reported as-is if
                // any collection has happened, and a new baseline entry is created.
                if (lastgc == null) {
                    lastgc = new GcModel();
                    if (count != 0) {
                        gc.setTime(time);
                        gc.setCount(count);
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("name_raw", gc.getName_raw());
                        map.put("count", gc.getCount());
                        map.put("time", gc.getTime());
                        gcsList.add(map);
                    }
                    lastgc.setName_raw(gcname);
                } else {
                    lastgc = lastGcs.get(gcname);
                    log.info("JVM GC Last Count = [%s], Time = [%s]", lastgc.getCount(), lastgc.getTime());
                    // An unchanged count means no collection happened in the interval, so no entry
                    // is added.
                    if (count - lastgc.getCount() != 0) {
                        gc.setTime(time - lastgc.getTime());
                        gc.setCount(count - lastgc.getCount());
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("name_raw", gc.getName_raw());
                        map.put("count", gc.getCount());
                        map.put("time", gc.getTime());
                        gcsList.add(map);
                    }
                }
                // Runs in both branches, storing the current absolute totals as the next call's
                // baseline.
                lastgc.setTime(time);
                lastgc.setCount(count);
                lastGcs.put(gcname, lastgc);
            }
        } catch (Exception ex) {
            log.warn("getJvmGC Exception : ", ex);
        }
        // Always present, possibly empty when no collector ran in the interval.
        report.put("nest_GCS", gcsList);
    }

    /**
     * 获取Jvm运行环境
     */
    private void getJvmRuntime(Map<String, Object> report) {
        try {
            RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
            report.put("startTime", bean.getStartTime());

            // Stored in a field rather than the report because it only feeds the CPU usage
            // calculation.
            upTime = bean.getUptime();

            report.put("jvmVersion_raw", bean.getVmVersion());
            report.put("jdk_version", bean.getSpecVersion());

            log.info("JVM Runtime StartTime = [%s], VmVersion = [%s], JDK Version = [%s]", bean.getStartTime(), bean.getVmVersion(), bean.getSpecVersion());
        } catch (Exception e) {
            log.warn("getJvmRuntime Exception : ", e);
        }
    }

    /**
     * 获取OS情况
     */
    private void getJvmOperatingSystem(Map<String, Object> report) {
        try {
            // Takes the first matching OperatingSystem MBean. An empty result throws from next()
            // and is caught below, leaving cpu_usage out of the report.
            Set<ObjectName> operating = JVMUtil.queryNames(conn, "java.lang:type=OperatingSystem");
            ObjectName operat = operating.iterator().next();
            // ProcessCpuTime is in nanoseconds, while upTime is in milliseconds.
            processCpuTime = (Long) conn.getAttribute(operat, "ProcessCpuTime");
            nCPUs = (Integer) conn.getAttribute(operat, "AvailableProcessors");
            nCPUs = nCPUs < 1 ? 1 : nCPUs;
            log.info("JVM OperatingSystem ProcessCpuTime = [%s], AvailableProcessors = [%s]", processCpuTime, nCPUs);
            // A delta can only be computed once a previous sample exists, so the first call keeps
            // the prior cpuUsage.
            if (lastInfoCache.containsKey("preCpu") && upTime > 0) {
                long cpuDiff = processCpuTime - (Long) lastInfoCache.get("preCpu");
                long upDiff = upTime - (Long) lastInfoCache.get("preUp");
                // Dividing nanoseconds by milliseconds × 10000 yields a percent, averaged over the
                // cores and rounded to two decimals. Example: 500,000,000 ns of CPU over 1000 ms
                // on 2 CPUs gives 5e8 / (1000 × 10000 × 2) = 25.0.
                cpuUsage = Math.round(cpuDiff / (upDiff * 10000d * nCPUs) * 100.0) / 100.0D;//nCPUs 获取CPU 核数
            }

            // Stored even on the first call, so that the next call has a baseline.
            lastInfoCache.put("preCpu", processCpuTime);
            lastInfoCache.put("preUp", upTime);
            // Keeps the reported value within (0, 100]: zero or negative becomes 0.001, and
            // anything above 100 becomes 100.
            if (cpuUsage <= 0.0) {
                cpuUsage = 0.001D;
            } else if (cpuUsage > 100.0D) {
                cpuUsage = 100.0D;
            }
            log.info("JVM CpuUsage = [%s]", cpuUsage);
            report.put("cpu_usage", cpuUsage);
        } catch (Exception ex) {
            log.warn("getJvmOperatingSystem Exception : ", ex);
        }
    }

    /**
     * 获取线程
     */
    @SuppressWarnings ("static-access")
    private void getJvmThread(Map<String, Object> report) {
        // Filled step by step and put into the report at the end, even when a later step throws.
        Map<String, Object> threadStatis = new HashMap<String, Object>();

        try {
            ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
            int allThreadCount = threadBean.getThreadCount();
            int daemonThreadCount = threadBean.getDaemonThreadCount();
            int nonDaemonThreadCount = allThreadCount - daemonThreadCount;

            threadStatis.put("allThreadCount", allThreadCount);
            threadStatis.put("daemonThreadCount", daemonThreadCount);
            threadStatis.put("userThreadCount", nonDaemonThreadCount);

            long[] deadbBlockedIds;
            // findDeadlockedThreads also covers ownable synchronizers. When that is unsupported,
            // it falls back to deadlocks on object monitors only.
            try {
                deadbBlockedIds = threadBean.findDeadlockedThreads();
            } catch (UnsupportedOperationException e) {
                deadbBlockedIds = threadBean.findMonitorDeadlockedThreads();
            }

            // Both find methods return null when nothing is deadlocked; an empty array lets the
            // count below read 0.
            if (deadbBlockedIds == null) {
                deadbBlockedIds = new long[0];
            }

            threadStatis.put("blockedThreadCount", deadbBlockedIds.length);
            threadStatis.put("blockedThreadIds", deadbBlockedIds);

            log.info("JVM Thread AllCount = [%s], DaemonCount = [%s], DeadlockedCount = [%s]", allThreadCount, daemonThreadCount, deadbBlockedIds.length);

            List<Map<String, Object>> threads = new ArrayList<Map<String, Object>>();

            // A thread dump is taken only when full analysis was requested or a deadlock exists;
            // otherwise nest_threadInfo is an empty list.
            if (analysisAllThread || (deadbBlockedIds != null && deadbBlockedIds.length > 0)) {

                // Created once and kept, so its per-thread CPU time history survives between
                // collections.
                if (threadProcessor == null) {
                    threadProcessor = new ThreadProcessor();
                }
                // Without contention monitoring, blocked and waited times come back as -1.
                // Enabling it throws UnsupportedOperationException on JVMs that lack it, which is
                // caught below and leaves nest_threadInfo out.
                threadBean.setThreadContentionMonitoringEnabled(true);
                // 获取jvm线程信息
                threads = threadProcessor.getJvmThreadDump(threadBean, deadbBlockedIds, analysisAllThread, jvmPeriod);
            }
            report.put("nest_threadInfo", threads);
        } catch (Exception ex) {
            log.warn("getJvmThread Exception : ", ex);
        }
        report.put("threadStatis", threadStatis);
    }


    /**
     * Resets the process CPU baseline and the static GC baseline, which every instance shares; the
     * ThreadProcessor's per-thread CPU history is not touched.
     */
    public void clear() {
        this.lastInfoCache.clear();
        this.lastGcs.clear();
    }

}
