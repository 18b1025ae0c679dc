/*
 * Drains JVM metric maps from the queue shared with JvmMonitorThread and posts each one as JSON to
 * the send-data URL. start launches one daemon thread running run. The loop continues while
 * running is true, so stop or shutdown ends it within about one poll timeout. Messages taken while
 * the agent is fused are discarded, not put back. The target URL is looked up again for every
 * message.
 */
package com.ixnodor.agent.core.jvm;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.fuse.FuseProcessor;
import com.ixnodor.agent.core.httpclient.HTTPSocket;
import com.ixnodor.agent.core.integ.MonitorThread;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/*
        监控信息上报worker：从队列取出JVM数据并发送
 */
public class JvmDataSendWorker implements Runnable {

    private static AgentLog log = IxnodorLogger.getLog(JvmDataSendWorker.class);
    private Thread thread;
    /**
     * Gates the loop in run; start sets it true before the thread starts, otherwise run would exit
     * at once.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final BlockingQueue<Map<String, Object>> msgQueue;
    private String serviceName = "APM-JVM-Sender";
    private volatile boolean stop = false;
    /**
     * One client with headers fixed in initHttp is reused for every send, and after start only the
     * worker thread calls it.
     */
    private HTTPSocket http = new HTTPSocket();
    private String sendProxy;


    public JvmDataSendWorker(String serviceName, BlockingQueue<Map<String, Object>> msgQueue) {
        this.serviceName = serviceName;
        this.msgQueue = msgQueue;
        initHttp();
    }

    public void shutdown() {
        stop();
        close();
    }

    public void stop() {
        stop = true;
        running.set(false);
    }

    public void close() {
        if (msgQueue != null)
            msgQueue.clear();
    }

    private void initHttp() {
        http.SetAutoRedirect(false);
        http.setOnlyHeader(false);
        http.addClientHeader("RoutingKey", "jvmTopic");
        http.addClientHeader("Version", "v2");
        http.addClientHeader("ApiEnum", "1");
    }


    @Override
    public void run() {
        Map<String, Object> metricMsg = null;
        while (!Thread.currentThread().isInterrupted() && running.get()) {
            try {
                // The one-second wait lets the loop recheck running at least once a second even
                // when the queue stays empty.
                if ((metricMsg = msgQueue.poll(1000, TimeUnit.MILLISECONDS)) != null) {
                    // A message taken while fused is dropped, so data collected during a fuse is
                    // lost rather than sent later.
                    if (!FuseProcessor.getFuse()) {
                        if (metricMsg != null) {
                            sendDataByProxy(metricMsg);
                        }
                    }
                }
            } catch (Exception ex) {
                log.error("--running error ->%s", ex, ex.toString());
            }
            try {
                Thread.sleep(3);
            } catch (InterruptedException ex) {
                log.error("--sleep error ->%s", ex, ex.toString());
            }
        }
    }

    private void sendDataByProxy(Map<String, Object> metricMsg) {
        try {
            String proxyData = null;
            // Read per message so a changed send URL takes effect without restarting the worker.
            sendProxy = AgentConfig.getInstance().getUrlModel().getSendDataUrl();               //需要动态获取URL
            // Stamps the queued map itself at send time, so coll_time marks when it left, not when
            // it was collected.
            metricMsg.put("coll_time", System.currentTimeMillis());   // 数据中添加发送时间

            proxyData = JSONUtil.toJSONString(metricMsg);             // 拼接生成需要发送的数据（string)
            log.info("Send url = [%s], JVM Data = [%s]", sendProxy, proxyData);
            if (proxyData != null) {       //发送内容不为空
                // Counted before the send, so the counter includes attempts that then fail.
                MonitorThread.jvm.incrementAndGet();
                http.send(sendProxy, proxyData);
            }

        } catch (Exception ex) {
            log.error("JVM Send url = [%s], Exception : %s", sendProxy, ex);
        }
    }

    /**
     * The lock and null check make repeated calls do nothing; thread is never reset, so a stopped
     * worker cannot be started again.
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
                    log.error("Error starting datasend -> %s", e, e.toString());
                }
            }
        }
    }

}
