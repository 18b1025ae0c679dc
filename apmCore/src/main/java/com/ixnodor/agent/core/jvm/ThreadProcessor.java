/*
 * Turns ThreadInfo snapshots into maps of stack frames, state, blocked and waited figures, lock
 * data, locked frames, deadlock membership and per-thread CPU usage. getJvmThreadDump picks the
 * threads, either every live thread or only the given deadlocked ids, and passes each one to
 * getJvmThreadInfo. getJvmThreadInfo drops any thread whose stack contains one of several
 * class-name markers and records the thread's CPU time for the next call. The same instance must
 * be reused across calls, because per-thread CPU usage is a delta against the times stored by the
 * previous call.
 */
package com.ixnodor.agent.core.jvm;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.deps.com.alibaba.fastjson.JSON;

import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThreadProcessor {

    private static AgentLog log = IxnodorLogger.getLog(ThreadProcessor.class);

    /**
     * Holds the previousCpuTime map under the key "previousCpuTime", so each dump starts from the
     * times recorded by the last one.
     */
    private Map<String, Object> lastInfoCache = new HashMap<String, Object>();

    /**
     * CPU time in nanoseconds per thread id, as recorded on the previous dump.
     */
    private Map<Long, Long> previousCpuTime = new HashMap<Long, Long>();

    /**
     * 获取jvm线程信息
     */
    @SuppressWarnings ("unchecked")
    public List<Map<String, Object>> getJvmThreadDump(ThreadMXBean threadBean, long[] deadbBlockedIds, boolean analysis, long period) {
        List<Map<String, Object>> threads = new ArrayList<Map<String, Object>>();
        try {
            // Each id is followed by a dot, for example {12, 37} gives "12.37.". This string
            // becomes deadlockIds_raw for every thread found in the deadlock list.
            String dlids = ArrayToString(deadbBlockedIds);
            log.info("");
            ThreadInfo[] infos;

            if (lastInfoCache.get("previousCpuTime") != null) {
                previousCpuTime = (HashMap<Long, Long>) lastInfoCache.get("previousCpuTime");
            }

            // dumpAllThreads(true, false) includes locked monitors, which getLockedMethod needs,
            // but not ownable synchronizers.
            if (analysis) {
                // 全量获取
                infos = threadBean.dumpAllThreads(true, false);
                if (infos != null) {
                    for (int i = 0; i < infos.length; i++) {
                        Map<String, Object> map = getJvmThreadInfo(infos[i], threadBean, deadbBlockedIds, dlids, period);
                        if (map != null) {
                            threads.add(map);
                        }
                    }
                }

            } else {
                // 死锁获取
                if (deadbBlockedIds != null && deadbBlockedIds.length > 0) {
                    // getThreadInfo returns null entries for threads that are no longer alive, and
                    // those are skipped.
                    infos = threadBean.getThreadInfo(deadbBlockedIds, true, false);
                    if (infos != null) {
                        for (int i = 0; i < infos.length; i++) {
                            if (infos[i] == null) {
                                continue;
                            }
                            Map<String, Object> map = getJvmThreadInfo(infos[i], threadBean, deadbBlockedIds, dlids, period);
                            if (map != null) {
                                threads.add(map);
                            }
                        }
                    }
                }
            }

            // Saves the updated per-thread times for the next dump.
            lastInfoCache.put("previousCpuTime", previousCpuTime);
        } catch (Exception ex) {
            log.warn("getJvmThreadDump Exception : ", ex);
        }
        // After an exception, the threads collected so far are still returned.
        return threads;
    }

    /**
     * Returns null when the thread belongs to the agent, so the caller skips it. If a later step
     * throws, the partly filled map is returned rather than null.
     */
    private Map<String, Object> getJvmThreadInfo(ThreadInfo inf, ThreadMXBean threadBean, long[] deadlockedThreadIds, String dlids, long period) {
        Map<String, Object> threadinf = new HashMap<String, Object>();

        try {
            boolean isCollect = false;

            List<Map<String, Object>> jvmStackList = new ArrayList<Map<String, Object>>();

            StackTraceElement[] ses = inf.getStackTrace();

            if (ses != null && ses.length > 0) {

                // Frames are copied from the top of the stack down, but a frame whose class name
                // contains any marker discards the whole thread.
                for (StackTraceElement se : ses) {
                    String cName = se.getClassName();
                    if ((cName.contains("ixnodor")) || (cName.contains("DataProcessor"))
                            || (cName.contains("SmartAgent"))
                            || (cName.contains("data-merge"))
                            || (cName.contains("datasend"))) {
                        isCollect = true;
                        break;
                    }
                    Map<String, Object> jvmStack = new HashMap<String, Object>();
                    jvmStack.put("className", se.getClassName());
                    jvmStack.put("fileName", se.getFileName());
                    jvmStack.put("lineNumber", se.getLineNumber());
                    jvmStack.put("methodName", se.getMethodName());
                    jvmStack.put("nativeMethod", se.isNativeMethod() ? 1 : 0);

                    jvmStackList.add(jvmStack);

                }
            }

            if (isCollect) {
                // 跳过agent自身的线程
                return null;
            }

            threadinf.put("stack", jvmStackList);
            threadinf.put("id", inf.getThreadId());
            threadinf.put("name_raw", inf.getThreadName());

            // Stored as the Thread.State ordinal, e.g. BLOCKED is 2 and WAITING is 3.
            threadinf.put("TS", inf.getThreadState().ordinal());
            // Blocked and waited times are -1 when contention monitoring is off, and are reported
            // as 0 in that case.
            threadinf.put("BTime", inf.getBlockedTime() == -1 ? 0L : inf.getBlockedTime());
            threadinf.put("BCount", inf.getBlockedCount());
            threadinf.put("WTime", inf.getWaitedTime() == -1 ? 0L : inf.getWaitedTime());
            threadinf.put("WCount", inf.getWaitedCount());
            threadinf.put("isSuspended", inf.isSuspended() ? 1 : 0);

            // The daemon flag comes from the live Thread object and is reported as 0 when no such
            // thread is found.
            Thread ft = findThread(inf.getThreadId());

            threadinf.put("daemon", ft != null && ft.isDaemon() ? 1 : 0);
            threadinf.put("lockOwnerName_raw", inf.getLockOwnerName() != null ? inf.getLockOwnerName() : "");
            threadinf.put("lockInfo_raw", inf.getLockInfo() != null ? inf.getLockInfo().getClassName() : "");

            //cpu使用率计算
            double cpuUsage;
            cpuUsage = 0.001d;
            Long preThreadCpuTime = previousCpuTime.get(inf.getThreadId());
            // getThreadCpuTime returns -1 for a dead thread or when CPU time measurement is
            // disabled; that is replaced by 1.
            long cpuTime = threadBean.getThreadCpuTime(inf.getThreadId());
            cpuTime = cpuTime == -1L ? 1L : cpuTime;

            if (preThreadCpuTime != null) {
                // The nanosecond delta is divided by period × 1,000,000, so with period in
                // milliseconds this is the share of the period spent on CPU. Example: 50,000,000
                // ns over a period of 1000 gives 0.05. The first sighting of a thread keeps 0.001.
                cpuUsage = Math.min(1.0 * (cpuTime - preThreadCpuTime) / (1000000d * period), 100d);
            }

            // A zero result is floored to 0.001, the same floor used for process CPU usage.
            if (cpuUsage == 0) {
                cpuUsage = 0.001d;
            }
            threadinf.put("cpuUsage", cpuUsage);
            // Stored after the calculation so the next dump measures from this point.
            previousCpuTime.put(inf.getThreadId(), cpuTime);

            threadinf.put("cpuTime", cpuTime / 1000000L);
            log.info("JVM ThreadInfo ID = [%s], Name = [%s], State = [%s - %s], BlockedTime = [%s], BlockedCount = [%s], WaitedTime = [%s], WaitedCount = [%s], isSuspended = [%s], LockOwnerName = [%s], LockInfo = [%s], cpuTime = [%s]毫秒, cpuUsage = [%s]", inf.getThreadId(), inf.getThreadName(), inf.getThreadState().ordinal(), inf.getThreadState().name(), inf.getBlockedTime(), inf.getBlockedCount(), inf.getWaitedTime(), inf.getWaitedCount(), inf.isSuspended(), inf.getLockOwnerName(), inf.getLockInfo() != null ? inf.getLockInfo().getClassName() : "", cpuTime / 1000000, cpuUsage);

            // Defaults used for threads that are not deadlocked; they are overwritten below when
            // the thread id is in the deadlock list.
            threadinf.put("isDL", 0);
            threadinf.put("deadlockIds_raw", "null");

            // Serialized as a JSON array of frame strings, which is "[]" when the thread holds no
            // monitors.
            String[] lockedMethods = getLockedMethod(inf);
            threadinf.put("dead_locked_method", JSON.toJSONString(lockedMethods));

            if (deadlockedThreadIds != null) {
                for (int i = 0; i < deadlockedThreadIds.length; i++) {
                    if (deadlockedThreadIds[i] == inf.getThreadId()) {
                        threadinf.put("isDL", 1);
                        threadinf.put("deadlockIds_raw", dlids);
                        break;
                    }

                }
            }

        } catch (Exception ex) {
            log.warn("getJvmThreadInfo Exception : ", ex);
        }
        return threadinf;
    }

    /**
     * Returns, for each monitor the thread holds, the frame where it was locked. An empty array
     * comes back when there are none or when anything throws.
     */
    private static String[] getLockedMethod(ThreadInfo info) {
        try {
            MonitorInfo[] monitorInfos = info.getLockedMonitors();

            if (monitorInfos != null && monitorInfos.length > 0) {
                String[] result = new String[monitorInfos.length];
                for (int i = 0; i < monitorInfos.length; i++) {
                    result[i] = monitorInfos[i].getLockedStackFrame().toString();
                }
                return result;
            }

        } catch (Exception e) {
        }
        return new String[0];
    }

    /**
     * Walks from the current thread's group up through each parent to the root, enumerating each
     * group recursively. The array is sized at 1.2 × activeCount because that count is only an
     * estimate and enumerate silently drops threads that do not fit. Returns null when no thread
     * has the id.
     */
    public static Thread findThread(long threadId) {
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        while (group != null) {
            Thread[] threads = new Thread[(int) (group.activeCount() * 1.2)];
            int count = group.enumerate(threads, true);
            for (int i = 0; i < count; i++) {
                if (threadId == threads[i].getId()) {
                    return threads[i];
                }
            }
            group = group.getParent();
        }
        return null;
    }

    /**
     * Appends a dot after every id, so an empty array gives "".
     */
    private String ArrayToString(long[] la) {
        StringBuffer bu = new StringBuffer();
        for (int i = 0; i < la.length; i++) {
            bu.append(la[i]);
            bu.append(".");
        }
        return bu.toString();
    }

}
