package com.ixnodor.agent.core.integ;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.tracedata.MetricsRegistry;
import com.ixnodor.agent.common.tracedata.SymbolRegistry;
import com.ixnodor.agent.common.tracedata.TraceOutput;
import com.ixnodor.agent.core.AgentLib;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.fuse.FuseProcessor;
import com.ixnodor.agent.core.httpclient.HTTPSocket;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The tracer's output: each line written (one trace record as JSON) is queued, and a daemon thread
 * posts the queue in batches of process.batch.count records to the data server
 * (/api/v2/data/receive, RoutingKey = the agent topic). While the agent is fused, the licence fuse
 * included, taken records are dropped, as the JVM sender does.
 */
public class SendProxyPoolTraceOutput implements TraceOutput, Runnable {
    private static final AgentLog log = IxnodorLogger.getLog(SendProxyPoolTraceOutput.class);
    private final LinkedBlockingQueue<String> queue;
    private final ByteArrayOutputStream line;
    private final int retryCount;
    private final long retrySleepTime;
    private final long pollTimeout;
    private final int sleepInterval;
    private final HTTPSocket http = new HTTPSocket();
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Thread thread;

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            synchronized (line) {
                if (b == '\n') {
                    String record = new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
                    line.reset();
                    if (record.length() > 0 && queue.offer(record)) {
                        MonitorThread.collect.incrementAndGet();
                    }
                } else {
                    line.write(b);
                }
            }
        }

        @Override
        public void write(byte[] b, int off, int len) {
            synchronized (line) {
                for (int i = off; i < off + len; i++) {
                    write(b[i]);
                }
            }
        }
    };

    public SendProxyPoolTraceOutput(SymbolRegistry symbols, MetricsRegistry metrics, int queueSize, int bufSize,
            int retryCount, long retrySleepTime, long pollTimeout, int sleepInterval, AgentLib agent, MonitorThread mt) {
        this.queue = new LinkedBlockingQueue<String>(queueSize);
        this.line = new ByteArrayOutputStream(bufSize);
        this.retryCount = retryCount;
        this.retrySleepTime = retrySleepTime;
        this.pollTimeout = pollTimeout;
        this.sleepInterval = sleepInterval;
        http.SetAutoRedirect(false);
        http.setOnlyHeader(false);
        http.addClientHeader("RoutingKey", AgentConfig.getInstance().getBasicModel().getAgentTopic());
        http.addClientHeader("Version", "v2");
        http.addClientHeader("ApiEnum", "1");
        if (mt != null) {
            Map<Integer, LinkedBlockingQueue> processQueue = new HashMap<Integer, LinkedBlockingQueue>();
            processQueue.put(0, queue);
            mt.setProcessQueue(processQueue);
        }
        thread = new Thread(this, "APM-Trace-Sender");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public void run() {
        List<String> batch = new ArrayList<String>();
        while (running.get()) {
            try {
                String first = queue.poll(pollTimeout, TimeUnit.SECONDS);
                if (first == null) {
                    continue;
                }
                batch.add(first);
                queue.drainTo(batch, AgentConfig.getInstance().getProcessModel().getProcessBatchCount() - 1);
                if (!FuseProcessor.getFuse()) {
                    send(batch);
                }
                batch.clear();
                Thread.sleep(sleepInterval);
            } catch (InterruptedException e) {
                break;
            } catch (Exception e) {
                log.error("trace send exception : ", e);
            }
        }
    }

    private void send(List<String> batch) throws InterruptedException {
        StringBuilder body = new StringBuilder("[");
        for (String record : batch) {
            body.append(body.length() > 1 ? "," : "").append(record);
        }
        body.append("]");
        String url = AgentConfig.getInstance().getUrlModel().getSendDataUrl();
        http.addClientHeader("DataCount", String.valueOf(batch.size()));
        for (int attempt = 1; ; attempt++) {
            try {
                http.send(url, body.toString());
                MonitorThread.batchSend.incrementAndGet();
                MonitorThread.send.addAndGet(batch.size());
                FuseProcessor.resetSendErrorCount();
                return;
            } catch (Exception e) {
                log.warn("trace send url = [%s], attempt %s failed : %s", url, attempt, e.toString());
                if (attempt >= retryCount) {
                    MonitorThread.errorBatchSend.incrementAndGet();
                    MonitorThread.error.addAndGet(batch.size());
                    FuseProcessor.addSendErrorCount();
                    return;
                }
                Thread.sleep(retrySleepTime);
            }
        }
    }

    public void shutdown() {
        running.set(false);
        thread.interrupt();
        queue.clear();
        http.close();
    }
}
