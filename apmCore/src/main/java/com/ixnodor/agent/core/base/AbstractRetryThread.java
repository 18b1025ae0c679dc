/*
 * Adds retries to the base loop: each scheduled run calls process up to getRetryCount times and
 * stops at the first true result. Both settings are volatile, so setters called from another
 * thread apply to the next attempt.
 */
package com.ixnodor.agent.core.base;

import com.ixnodor.agent.core.config.AgentConfig;

public abstract class AbstractRetryThread extends AbstractBaseThread
{

    private volatile int retryCount;
    private volatile long retrySleepTime;

    public AbstractRetryThread(String servicename)
    {
        super(servicename);
        retryCount = 1;
        retrySleepTime = 3000L;
    }

    public AbstractRetryThread(String servicename, boolean singleRun)
    {
        super(servicename, singleRun);
        retryCount = 1;
        retrySleepTime = 3000L;
    }

    @Override
    public boolean retryProcess()
    {
        boolean bl = false;
        try
        {
            int sendcount = getRetryCount();
            if(sendcount <= 0)
                sendcount = 1;
            for(int currCount = 0; currCount < sendcount; currCount++)
            {
                bl = process();
                if(bl)
                    break;
                if(sendcount > 1)
                    try
                    {
                        Thread.sleep(getRetrySleepTime());
                    }
                    catch(InterruptedException ie)
                    {
                        Thread.currentThread().interrupt();
                        return bl;
                    }
                    catch(Exception exception) { }
                log.warn("retry count = [%s]", Integer.valueOf(currCount + 1));
            }

        }
        catch(Exception ex)
        {
            log.error("Exception : ", ex);
        }
        return bl;
    }

    public void setRetryCount(int retryCount)
    {
        this.retryCount = retryCount;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public long getRetrySleepTime()
    {
        return retrySleepTime;
    }

    public void setRetrySleepTime(long retrySleepTime)
    {
        this.retrySleepTime = retrySleepTime;
    }

    public AgentConfig getAgentConfig()
    {
        return AgentConfig.getInstance();
    }
}
