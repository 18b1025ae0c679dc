/*
 * Decides whether collection should be fused, based on a resource usage percentage that the
 * subclass supplies through getCurrPercent. checkFused is the entry point for each round. While
 * not fused, a usage at or above criticalPercent adds a busy round, and busyMaxCount busy rounds
 * set the fuse. While fused, a usage below the lowered recovery threshold adds a free round, and
 * freeMaxCount free rounds lift the fuse. Any round that misses its condition calls reset, so the
 * counted rounds must be consecutive. A criticalPercent of DEFAULT_VALUE disables the check and
 * forces the state back to not fused.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

/**
 * 资源熔断抽象类，用于基于系统资源情况，进行的熔断
 */
public abstract class AResourceFuse implements IFuseConfig {
    // {@link log} 日志勾子
    public AgentLog log = IxnodorLogger.getLog(this.getClass());
    private String TAG = "";

    public static final double DEFAULT_VALUE = -1;

    /** 恢复百分比 恢复阈值为 熔断设置值 * (1 - 恢复百分比/100) */
    private volatile double recoveryPercent = 5;
    /** 此设置值将作为系统是否繁忙的标准，超过此值 采集任务将被熔断 */
    private volatile double criticalPercent = DEFAULT_VALUE;

    /** 是否加速检查 */
    private boolean isAccelerateCheck = false;

    /** 熔断标记 */
    private volatile boolean isFused = false;

    private volatile int busyCount = 0;
    private volatile int busyMaxCount = 3;

    private volatile int freeCount = 0;
    private volatile int freeMaxCount = 3;

    /**
     * 构造函数
     * @param TAG 报警描述
     */
    public AResourceFuse(String TAG) {
        this.TAG = TAG;
    }

    /**
     * 设置熔断百分比
     * @param perc 百分比值  0 到 100 之间 或 DEFAULT_VALUE
     */
    public void setCriticalPercent(double perc) {
        try {
            // -1 is kept and means disabled. Other out-of-range values such as 120 also become -1,
            // which disables fusing instead of clamping.
            if (perc == DEFAULT_VALUE) {
                criticalPercent = perc;
            } else if (perc < 0|| perc > 100) {
                criticalPercent = DEFAULT_VALUE;
            } else {
                criticalPercent = perc;
            }
        } catch (Exception ex) {
            criticalPercent = DEFAULT_VALUE;
        }
        log.info("%s Set CriticalPercent = [%s]",this.TAG,criticalPercent);
    }

    /**
     * 设置恢复百分比
     * @param {@code perc} 百分比值
     * @param {@code defaultVal} 默认值
     */
    public void setRecoveryPercent(double perc,double defaultVal) {
        try {
            // Only an out-of-range perc is replaced. defaultVal itself is stored without a range
            // check.
            if (perc >= 0 && perc <= 100) {
                recoveryPercent =perc;
            } else {
                recoveryPercent = defaultVal;
            }
        } catch (Exception ex) {
            recoveryPercent = defaultVal;
        }
        log.info("%s Set RecoveryPercent = [%s]",this.TAG,recoveryPercent);
    }

    
    /**
     * 设置繁忙次数
     * @param max  最大次数
     * @param defVal 默认值
     */
    public void setBusyMaxCount(int max,int defVal){
        busyMaxCount = setMaxCount(max, defVal);
        log.info("%s Set BusyMaxCount = [%s]",this.TAG,busyMaxCount);
    }

    /**
     * 设置空闲次数
     * @param max  最大次数
     * @param defVal 默认值
     */
    public void setFreeMaxCount(int max,int defVal){
        freeMaxCount = setMaxCount(max, defVal);
        log.info("%s Set FreeMaxCount = [%s]",this.TAG,freeMaxCount);
    }

    private int setMaxCount(int max,int defVal){
        // Negative means use the default. Zero is kept, and for busyMaxCount it trips the fuse on
        // the first busy round, the same as 1.
        if (max < 0) {
           return defVal;
        } else {
            return  max;
        }
    }

    /**
     * 增加繁忙次数
     * @return boolean 是否满足熔断条件（是否达到最大繁忙次数）
     */
    public boolean addBusyCount() {
        busyCount++;
        log.info("%s is busy, and busyCount is %s.",this.TAG,busyCount);
        // With a max of 3, rounds 1 and 2 only set the accelerate flag. Round 3 sets the fuse and
        // zeroes both counters, so recovery counting starts fresh.
        if (busyCount < busyMaxCount) {
            isAccelerateCheck = true;
        } else {
            busyCount = 0;
            freeCount = 0;
            isAccelerateCheck = false;
            isFused = true;
            log.monitor("%s is busy starting to fuse.",this.TAG);
        }
        return isFused;
    }

    /**
     * 增加空闲计数，达到最大空闲次数时恢复熔断
     * @return boolean 当前熔断状态
     */
    public boolean addFreeCount() {
        freeCount++;
        log.info("%s is free, and freeCount is %s.",this.TAG,freeCount);
        // Reaching the limit zeroes both counters and clears the fuse, so the next busy round
        // starts counting from 1.
        if (freeCount >= freeMaxCount) {
            freeCount = 0;
            busyCount = 0;
            isAccelerateCheck = false;
            isFused = false;
            log.monitor("%s free recovery fusing.",this.TAG);
        }
        return isFused;
    }

    /**
     * 获取熔断状态
     * 
     * @return 是否已熔断
     */
    public boolean getFused() {
        return isFused;
    }

    /**
     * 是否加速检查
     * 
     * @return 是否加速检查
     */
    public boolean isAccelerateCheck() {
        return isAccelerateCheck;
    }

    /**
     * 检查是否达到熔断条件
     * @return 当前熔断状态，false 未熔断  ,true 已熔断
     */
    public boolean checkFused() {
        if (isFused) {
            // While fused, any round that fails the recovery test goes to reset, which wipes the
            // free count. Lifting the fuse therefore needs freeMaxCount consecutive free rounds.
            if (this.isRecoveryCondition()) {
                addFreeCount();
            } else {
                reset();
            }
        } else {
            boolean isBusy = this.isFusedCondition();
            if (isBusy) {
                addBusyCount();
            } else {
                // A quiet round both drops the partial busy count and stops accelerated checking.
                reset();
                isAccelerateCheck = false;
            }
        }
        return isFused;
    }

    /**
     * 重置繁忙及空闲计数
     */
    @Override
    public void reset() {
        // Leaves isFused and isAccelerateCheck untouched; callers that need to change them do so
        // separately.
        busyCount = 0;
        freeCount = 0;
    }

    /**
     * 获取当前资源占用百分比
     * @return 繁忙百分比 （当前繁忙百分比）
     */
    public abstract double getCurrPercent();

    /**
     * 判断是否满足繁忙状态。
     * 
     * @return boolean 繁忙标记
     */
    private boolean isFusedCondition() {
        try {
            if(criticalPercent==DEFAULT_VALUE){
                log.info("Not set %s condition.",this.TAG);
                // A side effect: clearing the threshold forces the fuse state off here as well as
                // reporting not busy.
                isFused=false;
                return isFused;
            }
            // The reading is clamped to 0..100 before the comparison, so values outside that range
            // cannot skew the result.
            double currPercent = checkPercent(getCurrPercent());
            log.info("%s Current Percent = [%s], Base Percent = [%s]",this.TAG, currPercent, criticalPercent);
            if (currPercent >= criticalPercent) {
                return true;
            }
          
        } catch (Exception ex) {
           
        }
        // Also reached when getCurrPercent throws, because the exception is swallowed. Such a
        // round counts as not busy and resets the counters.
        return false;
    }

    /**
     * 判断是否满足空闲状态。
     * 
     * @return boolean 空闲标记
     */
    private boolean isRecoveryCondition() {
        try {
            if(criticalPercent==DEFAULT_VALUE){
                log.info("Not set %s condition.",this.TAG);
                // In the fused path this lifts an active fuse at once. checkFused then sees false,
                // calls reset and returns false in the same round.
                isFused=false;
                return isFused;
            }
            double currPercent = checkPercent(getCurrPercent());
            double percent = criticalPercent;
     
            // Lowers the threshold by recoveryPercent; 80 with 5 gives 76.
            percent = percent * (1 - recoveryPercent / 100);
            log.info("%s Current Percent = [%s], Base Percent = [%s]",this.TAG, currPercent, percent);
            if (currPercent < percent) {
                return true;
            }
        } catch (Exception ex) {
        }
        // An exception or a usage still at or above the lowered threshold returns false.
        // checkFused then resets the free count.
        return false;
    }

    /**
     * 检查百分比，如果小于0 则等于 0 ，大于100 则等于100
     * @param {@link perc} 百分比 字段
     * @return {@code double} 百分比。 0 到 100 之间
     */
    private double checkPercent(double perc) {
        // For example, 130 becomes 100 and -4 becomes 0.
        if (perc > 100) {
            perc = 100;
        } else if (perc < 0) {
            perc = 0;
        }
        return  perc;
    }

}
