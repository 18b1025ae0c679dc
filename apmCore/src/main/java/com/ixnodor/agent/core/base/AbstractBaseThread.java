/*
 * Runs a subclass's recurring job on one named daemon thread. start creates and launches the
 * thread at most once. run then either calls retryProcess once (single-run mode) or sleeps
 * postDelayTime ms and loops until stop or an interrupt. In the default direct-sleep mode each
 * pass runs the job and then sleeps getCycleInterval ms. Otherwise the loop wakes every SLEEP_TIME
 * ms and runs the job only once the interval has passed since preCheckTime. Job exceptions are
 * logged, and in loop mode each is followed by a SLEEP_TIME pause.
 */
package com.ixnodor.agent.core.base;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class AbstractBaseThread implements Runnable {
    /**
     * getClass() returns the runtime class, so the logger is named after the concrete subclass.
     */
    public AgentLog log = IxnodorLogger.getLog(getClass());
    private Thread thread;
    private final AtomicBoolean running;
    private String serviceName;
    private volatile boolean isSingleRun;
    private volatile boolean isDirectSleep;
    /**
     * Starting at 0 makes the first non-direct check pass at once, because the current time minus
     * 0 exceeds any ordinary interval.
     */
    private volatile long preCheckTime;
    /**
     * Shared by every instance. In non-direct mode a run can start up to this many ms late: with
     * interval 25000 and checks at 0, 10, 20 and 30 s, the job runs at 0 s and next at 30 s.
     */
    private static volatile long SLEEP_TIME = 10000;
    private volatile long postDelayTime;

    public AbstractBaseThread(String servicename, boolean singleRun) {
        running = new AtomicBoolean(true);
        serviceName = "APM-Thread-Monitor";
        isSingleRun = false;
        isDirectSleep = true;
        preCheckTime = 0;
        postDelayTime = 0;
        serviceName = servicename;
        isSingleRun = singleRun;
    }

    public AbstractBaseThread(String servicename) {
        this(servicename, false);
    }

    @Override
    public void run() {
        // Single-run mode skips postDelayTime and runs the job exactly once.
        if (isSingleRun) {
            try {
                retryProcess();
            } catch (Exception ex) {
                log.error("Exception : ", ex);
            }
        } else {
            try {
                // An InterruptedException thrown here is ignored and clears the interrupted
                // status, so the loop still starts.
                Thread.sleep(postDelayTime);
            } catch (Exception exception) {
            } 
            for (; !Thread.currentThread().isInterrupted() && running.get();) {
                try {
                    if (isDirectSleep) {
                        preCheckTime = System.currentTimeMillis();
                        retryProcess();
                        // Sleeping after the job makes the period equal to the job's duration plus
                        // the interval.
                        Thread.sleep(getCycleInterval());
                        continue;
                    }
                    if (System.currentTimeMillis() - preCheckTime >= getCycleInterval()) {
                        preCheckTime = System.currentTimeMillis();
                        retryProcess();
                    }
                    Thread.sleep(SLEEP_TIME);
                } catch (Exception ex) {
                    if (ex instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    log.error("Exception : ", ex);
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (Exception exception3) {
                        if (exception3 instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                    } 
                }
            }

        }
    }

    public boolean retryProcess()
        throws Exception {
        return process();
    }

    public abstract boolean process()
        throws Exception;

    public abstract long getCycleInterval();

    public void setDirectSleep(boolean directSleep) {
        isDirectSleep = directSleep;
    }

    public void setPostDelayTime(long postDelayTime) {
        this.postDelayTime = postDelayTime;
    }

    /**
     * Only clears the flag. The loop notices it after its current sleep, which can last a full
     * cycle.
     */
    public void stop() {
        running.set(false);
    }

    /**
     * The lock and the null check mean repeated or concurrent calls create one thread. Because
     * thread is never reset, calling start after stop does not restart the job.
     */
    public void start() {
        synchronized (this) {
            if (thread == null) {
                try {
                    thread = new Thread(this);
                    thread.setName(serviceName);
                    thread.setDaemon(true);
                    running.set(true);
                    thread.start();
                } catch (Exception e) {
                    log.error("Thread Start Exception : ", e);
                }
            }
        }
    }

}
