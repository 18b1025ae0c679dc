/*
 * Runs a daemon loop that, after each configured thread-pool interval, calls
 * ThreadPoolExecutorProcessor.samplePoolInfos unless the agent is fused or JVM or thread-pool
 * monitoring is disabled. stop only clears the running flag, which the loop checks after its
 * current sleep and sample.
 */
package com.ixnodor.agent.core.threadpool;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.fuse.FuseProcessor;

import java.util.concurrent.atomic.AtomicBoolean;

public class ThreadPoolMonitorThread implements Runnable {
    private static AgentLog log = IxnodorLogger.getLog(ThreadPoolMonitorThread.class);
    private Thread thread;
    private final AtomicBoolean running = new AtomicBoolean(false);
    public String serviceName = "APM-ThreadPool-Monitor";

    public ThreadPoolMonitorThread() {
    }

    public ThreadPoolMonitorThread(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public void run() {
        // After an interrupt during sleep, the flag is restored and the body runs once more before
        // this check ends the loop.
        while (!Thread.currentThread().isInterrupted() && running.get()) {
            try {
                Thread.sleep(AgentConfig.getInstance().getJvmModel().getJvmThreadPoolInterval());
            } catch (InterruptedException e) {
                log.error("ThreadPoolMonitorThread samplePoolInfos error : %s", e);
                Thread.currentThread().interrupt();
            }
            try {
                if (FuseProcessor.getFuse()) {
                    log.warn("Agent fused, ThreadPool data stop.");
                    // continue goes back to the loop check, so while fused the thread still sleeps
                    // the full interval but samples nothing.
                    continue;
                }

                if (AgentConfig.getInstance().getJvmModel().isJvmEnable() &&
                        AgentConfig.getInstance().getJvmModel().isJvmThreadPoolEnable()) {
                    ThreadPoolExecutorProcessor.samplePoolInfos();
                }
            } catch (Exception e) {
                log.error("ThreadPoolMonitorThread samplePoolInfos error : %s", e);
            }
        }
    }

    public void start() {
        synchronized (this) {
            // The null check under the lock makes repeated start calls create one thread; because
            // thread is never cleared, start after stop launches nothing.
            if (this.thread == null) {
                try {
                    thread = new Thread(this);
                    thread.setName(serviceName);
                    thread.setDaemon(true);
                    // running is set before thread.start so the loop condition holds on its first
                    // check.
                    running.set(true);
                    thread.start();
                } catch (Exception e) {
                    log.error("Error starting thread -> {}", e);
                }
            }
        }
    }

    public void stop() {
        running.set(false);
    }
}
