/*
 * Keeps snapshots of registered ThreadPoolExecutor instances in a bounded backlog until they are
 * drained. addThreadPoolInfo registers an executor once in poolInfos, as a ThreadPoolBean holding
 * its fixed settings. samplePoolInfos, run periodically by ThreadPoolMonitorThread, turns each
 * live registered pool into a map of those settings plus current counters and appends the round as
 * one list to samplePoolInfos. preSendThreadPoolInfos drains that backlog. Both static queues are
 * shared across threads and capped at MOST_THREAD_POOL_COLLECT, that is 100 pools and 100 rounds.
 */
package com.ixnodor.agent.core.threadpool;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorProcessor {
    private static AgentLog log = IxnodorLogger.getLog(ThreadPoolExecutorProcessor.class);
    // 避免过多数据
    protected final static int MOST_THREAD_POOL_COLLECT = 100;

    /**
     * Registry of pools; once 100 are held, offer returns false and further executors are skipped
     * with a warning.
     */
    private static LinkedBlockingQueue<ThreadPoolBean> poolInfos = new LinkedBlockingQueue<ThreadPoolBean>(MOST_THREAD_POOL_COLLECT);

    /**
     * Backlog of sampling rounds, each a list of per-pool maps, waiting for
     * preSendThreadPoolInfos.
     */
    private static LinkedBlockingQueue<List<HashMap<String, Object>>> samplePoolInfos = new LinkedBlockingQueue<List<HashMap<String, Object>>>(MOST_THREAD_POOL_COLLECT);

    /**
     * sample线程池任务
     */
    public static void samplePoolInfos() {
        // Dropping the oldest round keeps the newest ones: with 100 rounds queued, the first is
        // removed so this round's offer can fit.
        if (samplePoolInfos.size() >= MOST_THREAD_POOL_COLLECT) {
            samplePoolInfos.poll();
        }
        log.debug("ThreadPool count = [%s]", poolInfos.size());
        List<HashMap<String, Object>> lists = new ArrayList<HashMap<String, Object>>();
        Iterator<ThreadPoolBean> iterator = poolInfos.iterator();
        while (iterator.hasNext()) {
            try {
                ThreadPoolBean poolInfo = iterator.next();
                // Shut-down, terminating or missing executors are removed through the iterator, so
                // they stop being sampled and free a registry slot.
                if (isPoolShutdown(poolInfo.getPoolExecutor())) {
                    iterator.remove();
                    log.debug("pool is shutdown state, remove: %s", poolInfo);
                    continue;
                }

                HashMap<String, Object> maps = new HashMap<String, Object>();
                ThreadPoolExecutor poolExecutor = poolInfo.getPoolExecutor();

                // An empty name gets the default type@hex-hash form, e.g. type
                // java.util.concurrent.ThreadPoolExecutor with hash 305419896 gives
                // java.util.concurrent.ThreadPoolExecutor@12345678.
                if (StringUtil.isEmpty(poolInfo.getPool_name())) {
                    // parse pool name
                    genDefaultPoolName(poolInfo, poolInfo.getPool_type(), poolInfo.getPool_hash());
                }
                // Map keys match the bean field names; these values are the ones stored at
                // registration.
                maps.put("pool_name", poolInfo.getPool_name());
                maps.put("core_pool_size", poolInfo.getCore_pool_size());
                maps.put("alive_time", poolInfo.getAlive_time());
                maps.put("max_wait_count", poolInfo.getMax_wait_count());
                maps.put("maximum_pool_size", poolInfo.getMaximum_pool_size());
                maps.put("pool_type", poolInfo.getPool_type());
                maps.put("pool_hash", poolInfo.getPool_hash());
                // 可能会变的数据,每次采集
                maps.put("active_count", poolExecutor.getActiveCount());
                maps.put("sample_time", System.currentTimeMillis());
                maps.put("task_count", poolExecutor.getTaskCount());
                maps.put("pool_size", poolExecutor.getPoolSize());
                maps.put("completed_task_count", poolExecutor.getCompletedTaskCount());
                // 等待任务数
                maps.put("waitting_count", poolExecutor.getQueue().size());
                // 历史最大池中线程数
                maps.put("largest_pool_size", poolExecutor.getLargestPoolSize());

                lists.add(maps);
            } catch (Exception ex) {
                // A failure on one pool only leaves that pool out of the round; the other pools
                // are still sampled.
                log.warn("samplePoolInfos error :", ex);
            }
        }
        log.debug("samplePoolInfos at time = [%s], data = [%s]", System.currentTimeMillis(), lists);
        // A round with no live pools is not queued.
        if (lists.size() > 0) {
            samplePoolInfos.offer(lists);
        }
    }

    /**
     * 返回所有线程池状态信息
     *
     * @return sendPoolInfos
     */
    public static List<List<HashMap<String, Object>>> preSendThreadPoolInfos() {
        // Drains all queued rounds, oldest first; an empty list means nothing was queued since the
        // last drain.
        List<List<HashMap<String, Object>>> sendPoolInfos = new ArrayList<>();
        try {
            List<HashMap<String, Object>> poolInfosBatch = null;
            while ((poolInfosBatch = samplePoolInfos.poll()) != null) {
                if (poolInfosBatch.size() > 0) {
                    sendPoolInfos.add(poolInfosBatch);
                }
            }
        } catch (Exception ex) {
            log.warn("samplePoolInfos error :", ex);
        }
        return sendPoolInfos;
    }

    /**
     * 往队列新增一个线程池
     *
     * @param poolBean 线程池
     */
    public static void addThreadPoolInfo(Object poolBean) {
        try {
            log.debug("addThreadPoolInfo --------------------");
            // Takes any object so callers need no cast; non-executors and pools whose maximum size
            // is at most one thread are ignored.
            if (!(poolBean instanceof ThreadPoolExecutor)) {
                return;
            }
            ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) poolBean;
            int maximumPoolSize = threadPoolExecutor.getMaximumPoolSize();
            // 最大线程数不大于1的线程池不监控
            if (maximumPoolSize <= 1) {
                return;
            }
            ThreadPoolBean poolInfo = new ThreadPoolBean();
            // A probe bean holding only the hash is enough for contains, since equality compares
            // pool_hash alone, so registering the same executor again returns early.
            int hashCode = threadPoolExecutor.hashCode();

            // 设置Hash值
            poolInfo.setPool_hash(hashCode);

            if (poolInfos.contains(poolInfo)) {
                return;
            }

            poolInfo.setPoolExecutor(threadPoolExecutor);
            poolInfo.setAlive_time(threadPoolExecutor.getKeepAliveTime(TimeUnit.MILLISECONDS));
            poolInfo.setCore_pool_size(threadPoolExecutor.getCorePoolSize());
            BlockingQueue<Runnable> queue = threadPoolExecutor.getQueue();
            if (queue == null) {
                poolInfo.setMax_wait_count(0);
            } else {
                // Total queue capacity: a bounded queue of 50 with 3 waiting tasks gives 3 + 47 =
                // 50, while a SynchronousQueue gives 0 + 0 = 0.
                poolInfo.setMax_wait_count(queue.size() + queue.remainingCapacity());
            }
            poolInfo.setMaximum_pool_size(maximumPoolSize);
            String type = threadPoolExecutor.getClass().getName();
            poolInfo.setPool_type(type);
            // parse pool name
            parsePoolName(threadPoolExecutor, poolInfo, type, hashCode);

            log.debug("try offer pool info: %s", poolInfo);

            // offer returns false on a full registry instead of blocking, so registration never
            // waits.
            boolean offer = poolInfos.offer(poolInfo);
            if (!offer) {
                log.warn("too much ThreadPoolExecutor wait! will not collect : %s", threadPoolExecutor);
            }
        } catch (Throwable ex) {
            log.warn("samplePoolInfos error :", ex);
        }
    }

    private static boolean isPoolShutdown(ThreadPoolExecutor threadPoolExecutor) {
        // A null executor counts as shut down, so sampling removes its bean.
        return threadPoolExecutor == null || threadPoolExecutor.isShutdown()
                || threadPoolExecutor.isTerminated() || threadPoolExecutor.isTerminating();
    }


    /**
     * The executor argument is not read; the name comes from type and hash alone.
     */
    private static void parsePoolName(ThreadPoolExecutor poolExecutor, ThreadPoolBean poolInfo, String type, int hashCode) {
        genDefaultPoolName(poolInfo, type, hashCode);
    }

    private static void genDefaultPoolName(ThreadPoolBean poolInfo, String type, int hashCode) {
        poolInfo.setPool_name(type + "@" + Integer.toHexString(hashCode));
    }
}
