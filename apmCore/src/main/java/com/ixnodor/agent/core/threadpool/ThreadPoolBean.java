/*
 * Holds one monitored ThreadPoolExecutor with its settings and counters.
 * ThreadPoolExecutorProcessor creates one bean per registered executor and fills in the settings
 * read at registration; the changing counters it reports are read straight from the live executor
 * during sampling. Identity rests only on pool_hash, so the processor's contains check can spot an
 * executor that is already registered.
 */
package com.ixnodor.agent.core.threadpool;

import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPoolBean implements Cloneable {

    /**
     * 线程池名称 xxPool@hash
     */
    private String pool_name;

    //核心池线程数
    private int core_pool_size;
    //活跃线程数
    private int active_count;
    private long completed_task_count;
    // 历史最大线程数
    private int largest_pool_size;
    // 最大线程池数
    private int maximum_pool_size;
    // 池内当前线程数
    private int pool_size;

    //任务总数
    private long task_count;

    //等待任务队列
    private long waitting_count;
    /**
     * Queue capacity taken at registration as the queued count plus the remaining capacity, or 0
     * when the executor returns no queue.
     */
    private long max_wait_count;

    //存活时间
    private long alive_time;

    /**
     * Fully qualified runtime class name of the executor, which also prefixes the default pool
     * name.
     */
    private String pool_type;
    /**
     * Hash code of the executor and the only field used by equals and hashCode, so two beans with
     * pool_hash 42 are equal even if their names differ.
     */
    private int pool_hash;
    private long sample_time;

    /**
     * Live executor that sampling queries for current counters; a null value makes the processor
     * drop the bean as shut down.
     */
    private ThreadPoolExecutor poolExecutor;

    public ThreadPoolExecutor getPoolExecutor() {
        return poolExecutor;
    }

    public void setPoolExecutor(ThreadPoolExecutor poolExecutor) {
        this.poolExecutor = poolExecutor;
    }

    /**
     * Object.clone makes a shallow field copy, so the copy shares this bean's poolExecutor
     * reference.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Returns a copy that later setter calls on this bean won't change; the null return after
     * printing the stack trace is reached only if clone throws.
     */
    public ThreadPoolBean gentBeanCopy() {
        try {
            return (ThreadPoolBean) clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public long getSample_time() {
        return sample_time;
    }

    public void setSample_time(long sample_time) {
        this.sample_time = sample_time;
    }

    public String getPool_type() {
        return pool_type;
    }

    public void setPool_type(String pool_type) {
        this.pool_type = pool_type;
    }

    public int getPool_hash() {
        return pool_hash;
    }

    public void setPool_hash(int pool_hash) {
        this.pool_hash = pool_hash;
    }

    public long getWaitting_count() {
        return waitting_count;
    }

    public void setWaitting_count(long waitting_count) {
        this.waitting_count = waitting_count;
    }

    public long getMax_wait_count() {
        return max_wait_count;
    }

    public void setMax_wait_count(long max_wait_count) {
        this.max_wait_count = max_wait_count;
    }

    public long getAlive_time() {
        return alive_time;
    }

    public void setAlive_time(long alive_time) {
        this.alive_time = alive_time;
    }

    public String getPool_name() {
        return pool_name;
    }

    public void setPool_name(String pool_name) {
        this.pool_name = pool_name;
    }

    public int getActive_count() {
        return active_count;
    }

    public void setActive_count(int active_count) {
        this.active_count = active_count;
    }

    public long getCompleted_task_count() {
        return completed_task_count;
    }

    public void setCompleted_task_count(long completed_task_count) {
        this.completed_task_count = completed_task_count;
    }

    public int getCore_pool_size() {
        return core_pool_size;
    }

    public void setCore_pool_size(int core_pool_size) {
        this.core_pool_size = core_pool_size;
    }

    public int getLargest_pool_size() {
        return largest_pool_size;
    }

    public void setLargest_pool_size(int largest_pool_size) {
        this.largest_pool_size = largest_pool_size;
    }

    public int getMaximum_pool_size() {
        return maximum_pool_size;
    }

    public void setMaximum_pool_size(int maximum_pool_size) {
        this.maximum_pool_size = maximum_pool_size;
    }

    public int getPool_size() {
        return pool_size;
    }

    public void setPool_size(int pool_size) {
        this.pool_size = pool_size;
    }

    public long getTask_count() {
        return task_count;
    }

    public void setTask_count(long task_count) {
        this.task_count = task_count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Needs the exact same class and an equal pool_hash; name, counters and executor are not
        // compared.
        if (o == null || getClass() != o.getClass()) return false;
        ThreadPoolBean poolInfo = (ThreadPoolBean) o;
        return pool_hash == poolInfo.pool_hash;
    }

    @Override
    public int hashCode() {
        return pool_hash;
    }

    @Override
    public String toString() {
        // Lists every field except poolExecutor; the processor's debug and warn log lines print
        // beans this way.
        return "PoolInfo{" +
                "pool_name='" + pool_name + '\'' +
                ", core_pool_size=" + core_pool_size +
                ", active_count=" + active_count +
                ", completed_task_count=" + completed_task_count +
                ", largest_pool_size=" + largest_pool_size +
                ", maximum_pool_size=" + maximum_pool_size +
                ", pool_size=" + pool_size +
                ", task_count=" + task_count +
                ", waitting_count=" + waitting_count +
                ", max_wait_count=" + max_wait_count +
                ", alive_time=" + alive_time +
                ", pool_type='" + pool_type + '\'' +
                ", pool_hash=" + pool_hash +
                ", sample_time=" + sample_time +
                '}';
    }
}
