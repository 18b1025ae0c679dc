/*
 * Periodically collects a JVM snapshot and offers it to the queue drained by JvmDataSendWorker. It
 * also runs a time-limited thread-analysis mode driven by a remote jvm_rule. Each cycle sleeps
 * jvm_period, skips work while the agent is fused, and, when logging is ready and JVM monitoring
 * is enabled, first calls threadAnalysis. That call may change jvm_period and jvmId before
 * collectJVMInfo uses them. threadAnalysis adopts a rule, switches to the rule's frequency for its
 * duration, then restores the configured interval and reports the end through SetJvmEndTime.
 */
package com.ixnodor.agent.core.jvm;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.common.remoteconfig.RemoteAgentConfig;
import com.ixnodor.agent.common.util.JSONUtil;
import com.ixnodor.agent.common.util.StringUtil;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.data.send.LogManagerObserver;
import com.ixnodor.agent.core.fuse.FuseProcessor;
import com.ixnodor.agent.core.threadpool.ThreadPoolExecutorProcessor;
import com.ixnodor.agent.core.util.HttpUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

// 异步监控状态线程
public class JvmMonitorThread implements Runnable{
    private static AgentLog log = IxnodorLogger.getLog(JvmMonitorThread.class);
    private  Thread thread;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final BlockingQueue<Map<String, Object>> msgQueue;
    private AgentInstance agentInstance;
    public String serviceName = "APM-JVM-Monitor";
    /**
     * Sleep length in milliseconds, first read from config at construction; replaced by the rule's
     * frequency during analysis.
     */
    private volatile long jvm_period = AgentConfig.getInstance().getJvmModel().getJvmInterval();

    private JvmProcessor jvmProcessor;
    private volatile boolean stop = false;
    /**
     * Static, so shared by all instances; passed with every snapshot and empty outside an analysis
     * task.
     */
    private static String jvmId = "";   //JVM task ID

    /**
     * Cached copy of the remote rule; non-empty means a task is pending or running, and it is set
     * to null when the task ends.
     */
    protected Map<String, Object> remoteJvmConfigObj;
    /**
     * End of the running task in epoch milliseconds; 0 means no task has been started from the
     * cached rule.
     */
    private long analysisEndTime = 0;                           //JVM线程分析截止时间
    /**
     * True only while a task with a positive duration runs, which keeps run from restoring the
     * configured interval.
     */
    private boolean startThreadAnalysis = false;                 //是否启动JVM线程分析

    public JvmMonitorThread(AgentInstance agentInstance, String serviceName, BlockingQueue<Map<String, Object>> msgQueue){
        this.msgQueue = msgQueue;
        this.serviceName = serviceName;

        this.agentInstance = agentInstance;
        jvmProcessor = new JvmProcessor(agentInstance, "");
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted() && !stop) {
            try {
                // Sleeping first means the first snapshot comes one period after start; an
                // interrupt here is ignored and the cycle continues.
                Thread.sleep(jvm_period);  //中间sleep的时间，接口定时时间
            } catch (InterruptedException ignore) {}

            //agent被熔断不发送数据
            if (FuseProcessor.getFuse()) {
                log.warn("Agent fused, JVM data stop.");
                continue;
            }
            if (LogManagerObserver.getInstance().islogManagerInited() && AgentConfig.getInstance().getJvmModel().isJvmEnable()) {
                try {
                    threadAnalysis();
                    if (jvmProcessor == null) {
                        jvmProcessor = new JvmProcessor(agentInstance, "");
                    }
                    // Outside analysis the interval is reread each cycle, so a config change
                    // applies from the next sleep.
                    if (!startThreadAnalysis) {
                        jvm_period = AgentConfig.getInstance().getJvmModel().getJvmInterval();
                    }
                    // A thread dump is requested while analysis runs or when config enables it
                    // permanently.
                    Map<String, Object> map = jvmProcessor.collectJVMInfo(startThreadAnalysis || AgentConfig.getInstance().getJvmModel().isJvmThreadDump(), jvmId, jvm_period);
                    map.put("thread_pool_infos", ThreadPoolExecutorProcessor.preSendThreadPoolInfos());
                    // offer returns false when the queue is full, so the snapshot is dropped
                    // instead of blocking collection.
                    msgQueue.offer(map);   //将jvminfo放入队列
                } catch (Exception ex) {
                    log.error("JvmMonitorThread Exception : ", ex);
                }
            }
        }
    }

    /**
     * Moves through three states: waiting for a rule, running until analysisEndTime, and ending,
     * which resets state and tells the server; any exception is logged and leaves the state as it
     * was at that point.
     */
    private void threadAnalysis() {
        try {
            log.info("Thread Analysis state = [%s], jvm_period = [%s]", startThreadAnalysis, jvm_period);
            if (!startThreadAnalysis) {
                if (FuseProcessor.getFuse()) {
                    log.warn("Agent fused, JVM Thread analysis stop.");
                    return;
                }
                //从远程配置获取JVM线程分析任务
                RemoteAgentConfig remoteAgentConfig = AgentInstance.getRemoteAgentConfig();
                // The rule is fetched only when none is cached, so it is not reread mid-task; the
                // JSON round trip turns the rule object into a plain map.
                if(remoteAgentConfig !=null && (remoteJvmConfigObj == null || remoteJvmConfigObj.size() ==0)) {
                    remoteJvmConfigObj = JSONUtil.parseAsMap(JSONUtil.toJSONString(remoteAgentConfig.getJvm_rule()));
                    if(remoteJvmConfigObj != null && remoteJvmConfigObj.size()>0){
                        log.info("Thread Analysis duration = [%s], frequency = [%s], jvm_id = [%s]", remoteJvmConfigObj.get("duration"), remoteJvmConfigObj.get("frequency"), remoteJvmConfigObj.get("jvm_id"));
                        Object jvmIdObj = remoteJvmConfigObj.get("jvm_id");
                        if (jvmIdObj != null) {
                            jvmId = jvmIdObj.toString();
                        }
                        log.info("The synchronization data JVM thread analysis instruction has been received !");
                    }
                }
            }
            // A rule without frequency never starts a task and stays cached.
            if (remoteJvmConfigObj!=null && remoteJvmConfigObj.size()>0 && remoteJvmConfigObj.get("frequency")!=null) {
                if (analysisEndTime == 0) {
                    log.info("Thread Analysis start...");
                    int duration = 0;
                    try {
                        // A missing or non-numeric duration counts as 0.
                        duration = Integer.valueOf(remoteJvmConfigObj.get("duration").toString()); //分析时长
                    } catch (Exception e) {
                        duration = 0;
                    }
                    // For example duration 5 gives an end of now plus 300000 ms.
                    analysisEndTime = System.currentTimeMillis() + duration * 60 * 1000L;
                    jvm_period =  Long.valueOf(remoteJvmConfigObj.get("frequency").toString());
                    // With duration 0 the flag stays false and the end equals now, so the task
                    // ends on this or the next cycle; run then resets the interval from config, so
                    // the frequency has no lasting effect.
                    if (duration > 0) {
                        startThreadAnalysis = true;
                    }
                    log.info("Thread Analysis duration = [%s], jvm_period = [%s], current time = [%s]，end time = [%s]", duration, jvm_period, System.currentTimeMillis(), analysisEndTime);
                }

                if (startThreadAnalysis) {
                    log.info("Thread Analysis task is running, jvm_period = [%s], current time = [%s]，end time = [%s]", jvm_period, System.currentTimeMillis(), analysisEndTime);
                }

                // Ending clears the cached rule and the shared remote rule, so the same rule is
                // not picked up again on the next cycle.
                if (System.currentTimeMillis()>analysisEndTime) {
                    log.info("Thread Analysis task is end, current time = [%s]", System.currentTimeMillis());
                    startThreadAnalysis = false;
                    analysisEndTime = 0;
                    jvm_period = AgentConfig.getInstance().getJvmModel().getJvmInterval();
                    jvmId = "";
                    if(remoteJvmConfigObj!=null) {
                        log.info("Thread Analysis end, Start sending the JVM task end request, jvm_id = [%s]", remoteJvmConfigObj.get("jvm_id"));
                        try {
                            // A missing jvm_id throws here and is caught, so the end request is
                            // skipped but the reset below still runs.
                            SetJvmEndTime(remoteJvmConfigObj.get("jvm_id").toString());
                        } catch (Exception e) {
                            log.warn("Thread Analysis end request Exception : ", e);
                        }
                    }
                    remoteJvmConfigObj = null;
                    AgentInstance.getRemoteAgentConfig().setJvm_rule(null);
                    log.info("The synchronization data JVM thread task is cleared!");
                }
            }
        }catch (Exception ex){
            log.warn("threadAnalysis Exception : ", ex);
        }
    }


    /**
     * Posts the task id, which must parse as an integer or the exception reaches the caller, with
     * agent, account and host ids. An empty response triggers one repeat post whose reply is
     * ignored; a reply code other than 1000 logs nothing.
     */
    public void SetJvmEndTime(String jvmId) {
        Map<String, Object> jsonObject = new LinkedHashMap<String, Object>();
        jsonObject.put("jvmId", Integer.valueOf(jvmId));
        jsonObject.put("agentId", AgentConfig.getInstance().getBasicModel().getAgentId());
        jsonObject.put("accountId", AgentConfig.getInstance().getBasicModel().getAccountId());
        jsonObject.put("hostId", AgentConfig.getInstance().getBasicModel().getHostId());
        String param = JSONUtil.toJSONString(jsonObject);
        String jvmEndTimeRespData = HttpUtil.httpPost(AgentConfig.getInstance().getUrlModel().getJvmEndTimeUrl(), param);
        log.debug("Thread Analysis send url = [%s], data = [%s]", AgentConfig.getInstance().getUrlModel().getJvmEndTimeUrl(), param);
        if(!StringUtil.isEmpty(jvmEndTimeRespData)){
            Map<String, Object> respObj = JSONUtil.parseAsMap(jvmEndTimeRespData);
            if(Integer.valueOf(respObj.get("code").toString()) == 1000){
                log.info("Send JVM thread parsing end time successfully !");
            }
        } else {
            log.info("Send JVM thread parsing end time exception ! Send Again !!!");
            HttpUtil.httpPost(AgentConfig.getInstance().getUrlModel().getJvmEndTimeUrl(), JSONUtil.toJSONString(jsonObject));
        }
    }

    /**
     * Same single-start guard as the sender: repeat calls do nothing, and the thread field is
     * never cleared.
     */
    public void start() {
        synchronized (this){
            if(thread == null){
                try {
                    thread = new Thread(this);
                    thread.setName(serviceName);
                    thread.setDaemon(true);
                    running.set(true);
                    thread.start();
                } catch (Exception e) {
                    log.error("Error starting thread -> {}", e);
                }
            }
        }
    }

    /**
     * run checks stop only after its current sleep, so the loop can finish one more cycle; if it
     * does, run recreates the processor that close removed.
     */
    public void shutdown() {
        stop();
        close();
    }

    public void stop() {
        stop = true;
        running.set(false);
    }

    public void close() {
        if (jvmProcessor != null) {
            jvmProcessor.clear();
            jvmProcessor = null;
        }
        if (remoteJvmConfigObj != null) {
            remoteJvmConfigObj.clear();
        }

    }
}
