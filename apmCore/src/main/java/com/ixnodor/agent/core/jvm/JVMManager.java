/*
 * Starts and stops the JVM monitoring threads as one group. JVMInit creates one bounded queue
 * shared by a collector thread that fills it and a sender thread that drains it, then starts a
 * separate thread-pool monitor. JVMShutdown stops each component that exists, empties the queue
 * and nulls the references, so a later JVMInit builds fresh instances.
 */
package com.ixnodor.agent.core.jvm;

import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.threadpool.ThreadPoolMonitorThread;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class JVMManager {

    private static ThreadPoolMonitorThread threadPoolMonitorThread;

    private static JvmMonitorThread jvmMonitorThread;
    private static JvmDataSendWorker jvmDataSendWorker;
    private static BlockingQueue<Map<String, Object>> msgQueue;

    public static void JVMInit(AgentInstance agentInstance) {
        //队列上限2000
        msgQueue = new LinkedBlockingQueue<>(2000);
        jvmMonitorThread = new JvmMonitorThread(agentInstance, "APM-JVM-Monitor", msgQueue);
        jvmDataSendWorker = new JvmDataSendWorker("APM-JVM-Sender", msgQueue);

        jvmMonitorThread.start();
        jvmDataSendWorker.start();

        threadPoolMonitorThread = new ThreadPoolMonitorThread();
        threadPoolMonitorThread.start();
    }


    /**
     * Null checks let this run before JVMInit or a second time without failing.
     */
    public static void JVMShutdown() {
        if (threadPoolMonitorThread != null) {
            threadPoolMonitorThread.stop();
            threadPoolMonitorThread = null;
        }
        if (jvmMonitorThread != null) {
            jvmMonitorThread.shutdown();
            jvmMonitorThread = null;
        }
        if (jvmDataSendWorker != null) {
            jvmDataSendWorker.shutdown();
            jvmDataSendWorker = null;
        }
        if (msgQueue != null) {
            msgQueue.clear();
            msgQueue = null;
        }
    }
}
