/*
 * Counts errors for a fuse labelled by TAG and raises an exceeded flag once the count reaches
 * errorMax, which defaults to 3. Callers pass the current fuse state to addErrorCount, and errors
 * are counted only while not fused. reset clears both the count and the flag, and subclasses tune
 * the limit through setErrorMax.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

/**
 * 多异常判断熔断抽象栅 ，可基于多次异常，进行判断后熔断
 */
public abstract class AExcCountFuse implements IFuseConfig {
    //{@link log} 日志勾子
    public AgentLog log = IxnodorLogger.getLog(this.getClass());
    private String TAG = "";
    private volatile int errorCount = 0;
    private volatile boolean isExceed = false;
    private volatile int errorMax = 3;

    public AExcCountFuse(String TAG) {
        this.TAG = TAG;
    }

    /**
     * 设置连续异常最大次数
     * 
     * @param max     值
     * @param defaut  默认值
     */
    protected void setErrorMax(int max, int defaut) {
        // A negative max falls back to the default. Zero is accepted, and then the first counted
        // error already trips the fuse.
        if (max < 0) {
            errorMax = defaut;
        } else {
            errorMax = max;
        }
    }

    /**
     * 增加错误计数，在熔断状态时不进行计数
     * @param ifFuse 是否已经熔断
     * @return boolean 异常计数是否达到最大次数
     */
    public boolean addErrorCount(boolean ifFuse) {
        if (!ifFuse) {
            errorCount++;
            log.info("%s error count : %s.",this.TAG,errorCount);
            if (errorCount >= errorMax) {
                log.monitor("%s anomaly to start fusing.",this.TAG);
                isExceed = true;
                return isExceed;
            }
        }
        // Reached when already fused or still under the limit. The flag is cleared but the count
        // is not: with max 3, the third call returns true, and a following call with ifFuse true
        // returns false while the count stays at 3.
        isExceed = false;
        return isExceed;
    }

    /**
     * 异常计数是否已达到最大次数
     * 
     * @return true 已达到最大次数 ，false 未达到
     */
    public boolean isExceed() {
        return isExceed;
    }

    /**
     * 重置错误计数
     */
    @Override
    public void reset() {
        log.info("%s error count recover.",this.TAG);
        if (errorCount!=0) {
            errorCount = 0;
        }  
        isExceed = false;
    }
}
