/*
 * Decides whether the agent should halt its work ("fuse") and tells registered FuseInterface
 * listeners when fusing starts or recovers. State lives in static flags, one per cause: four
 * resource flags refreshed by a daemon polling thread, error-count flags driven by heartbeat, send
 * and licence callers, and agent-state, licence and local-config flags pushed from AgentConfig.
 * Listeners are told about changes, while getFuse and the report builders read the flags on
 * demand. Constructing the instance creates the processors and applies the config. start launches
 * the thread and the workers. stop ends the loop, which then calls close to clear the static
 * state.
 */
package com.ixnodor.agent.core.fuse;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.AgentInstance;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.data.send.HeartBeatDataWorker;
import com.ixnodor.agent.core.data.send.LicenseWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FuseProcessor implements Runnable {
    private final static AgentLog log = IxnodorLogger.getLog(FuseProcessor.class);
    private static volatile boolean configFuse = false;//本地配置文件标志标记
    /**
     * Last agent state from config: 2 pauses the agent through agentStateFuse and 1 resumes it.
     * Any other value is stored without touching the flag.
     */
    private static volatile int agentState = 1;
    private static volatile boolean agentStateFuse = false;//Agent状态改变标志位
    private static volatile boolean jvmHeapBusyFuse = false;//JVM内存标志位
    private static volatile boolean jvmGCBusyFuse = false;//GC耗时标记点
    private static volatile boolean sysMemBusyFuse = false;//系统内存标记点
    private static volatile boolean sysCpuBusyFuse = false;//系统CPU标记点
    private static volatile boolean heartBeatFuse = false;//心跳标记点
    private static volatile boolean sendErrorFuse = false; //获取返回值失败标记点
    private static volatile boolean licenseFuse = true;//license是否过期，过期之后变熔断
    private static volatile boolean licenseExcFuse = false;//License通信产生异常
    /**
     * Licence code stored by setLicenseState and read only when building reports: 3 expired, 1
     * agent stopped, 2 quota exceeded, 4 exception. setLicenseFused(false) puts it back to 0.
     */
    private static int licenseState = 0;

    /**
     * Normal and busy polling periods in milliseconds, as passed to Thread.sleep. Negative config
     * values fall back to 10000.
     */
    private static volatile long fuseCycleInterval = 10000L;
    private static volatile long fuseBusyCycleInterval = 10000L;
    /**
     * Period the run loop actually sleeps. checkFuse switches it to the busy period while any
     * resource processor asks for accelerated checking.
     */
    private static volatile long cycleInterval = fuseCycleInterval;

    private Thread fuseThread;
    private String serviceName = "APM-Agent-fuse";
    /**
     * Shared by all instances and notified in registration order. close empties it.
     */
    private static List<FuseInterface> fuseInterfaces = new ArrayList<FuseInterface>();
    /**
     * Cleared by stop. The run loop sees the change only after its current sleep, and then it
     * closes.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    // The workers whose answers set the licence, heartbeat and send fuses, and the fuse-state report.
    private LicenseWorker licenseWorker;
    private HeartBeatDataWorker heartBeatDataWorker;
    private UploadFuseStateWorker uploadFuseStateWorker;

    /**
     * These references are static, so each new FuseProcessor replaces them. close nulls them,
     * after which checkFuse and the per-processor part of setLocalConfig do nothing.
     */
    private static JvmMemFuseProcessor jvmMemFuseProcessor;
    private static JvmGCTimeFuseProcessor jvmGCTimeFuseProcessor;
    private static SysMemFuseProcessor sysMemFuseProcessor;
    private static SysCPUFuseProcessor sysCPUFuseProcessor;
    private static HeartBeatFuseProcessor heartBeatFuseProcessor;
    private static SendDataFuseProcessor sendDataFuseProcessor;
    private static LicenseExcFuseProcessor licenseExcFuseProcessor;

    public FuseProcessor(AgentInstance agentinstance) {
        this(agentinstance, null);
    }

    /**
     * A null servicename keeps the default thread name.
     */
    public FuseProcessor(AgentInstance agentinstance, String servicename) {
        if (servicename != null) {
            serviceName = servicename;
        }
        init(agentinstance);
    }

    /**
     * Builds the seven processors, then registers a config listener so that every later
     * AgentConfig change reaches setLocalConfig.
     */
    private void init(AgentInstance agentinstance) {
        jvmMemFuseProcessor = new JvmMemFuseProcessor(agentinstance);
        jvmGCTimeFuseProcessor = new JvmGCTimeFuseProcessor(agentinstance);
        sysCPUFuseProcessor = new SysCPUFuseProcessor();
        sysMemFuseProcessor = new SysMemFuseProcessor();
        heartBeatFuseProcessor = new HeartBeatFuseProcessor();
        sendDataFuseProcessor = new SendDataFuseProcessor();
        licenseExcFuseProcessor = new LicenseExcFuseProcessor();
        // 添加Config改变时的监听器，修改熔断配置信息！
        AgentConfig.IConfigListener listener = new AgentConfig.IConfigListener() {
            public void configListener(AgentConfig conf) {
                setLocalConfig(conf);
            }
        };
        AgentConfig.addConfigListener(listener);
        // 因为init之前config已经被加载，所以器主动加载下config
        setLocalConfig(AgentConfig.getInstance());
    }

    /**
     * Pushes the fuse settings into the processors, but only while they exist. It then always
     * refreshes the intervals, the local-config flag and the agent state, and each of these
     * notifies listeners only when its value changes.
     */
    public static void setLocalConfig(AgentConfig conf) {
        if (!(jvmMemFuseProcessor == null || jvmGCTimeFuseProcessor == null || sysMemFuseProcessor == null || sysCPUFuseProcessor == null)) {
            jvmMemFuseProcessor.setFusedConfig(conf);
            jvmGCTimeFuseProcessor.setFusedConfig(conf);
            sysMemFuseProcessor.setFusedConfig(conf);
            sysCPUFuseProcessor.setFusedConfig(conf);
            heartBeatFuseProcessor.setFusedConfig(conf);
            sendDataFuseProcessor.setFusedConfig(conf);
            licenseExcFuseProcessor.setFusedConfig(conf);
            jvmMemFuseProcessor.setCriticalPercent(conf.getFuseModel().getFuseJvmMemUsedPercent());
            jvmGCTimeFuseProcessor.setCriticalPercent(conf.getFuseModel().getFuseJvmGCTimePercent());
            sysMemFuseProcessor.setCriticalPercent(conf.getFuseModel().getFuseSysMemUsedPercent());
            sysCPUFuseProcessor.setCriticalPercent(conf.getFuseModel().getFuseSysCpuUsedPercent());
            jvmMemFuseProcessor.setRecoveryPercent(conf.getFuseModel().getFuseJvmMemRecoveryPercent(), 5);
            jvmGCTimeFuseProcessor.setRecoveryPercent(conf.getFuseModel().getFuseJvmGCTimeRecoveryPercent(), 5);
            sysMemFuseProcessor.setRecoveryPercent(conf.getFuseModel().getFuseSysMemRecoveryPercent(), 5);
            sysCPUFuseProcessor.setRecoveryPercent(conf.getFuseModel().getFuseSysCpuRecoveryPercent(), 5);
        }
        // 设置缓存值！
        setFuseCycleInterval(conf.getFuseModel().getFuseInterval());
        setFuseBusyCycleInterval(conf.getFuseModel().getFuseBusyInterval());
        setLocalConfigFuse(conf.getFuseModel().isFuseEnable());
        setAgentState(conf.getBasicModel().getAgentState());
    }

    /**
     * 设置Agent改变状态
     *
     * @param state
     */
    private static void setAgentState(int state) {
        log.info("Current Agent state = [%s], Set state = [%s]", agentState, state);
        // Example: config moving from 1 to 2 sets agentStateFuse and starts fusing. Repeating 2
        // changes nothing, and a value such as 3 is stored but leaves the flag as it was.
        if (agentState != state) {
            agentState = state;
            if (agentState == 2) {//Pause状态
                setAgentStateFuse(true);
            } else if (agentState == 1) {//Running状态
                setAgentStateFuse(false);
            }
        }
    }

    /**
     * 设置返回值异常
     *
     * @param state
     */
    public static void setSendDataFuseError(int state) {
        // Sets only the flag: listeners are not notified and the send error counter is left
        // unchanged.
        if (state == 1) {
            sendErrorFuse = true;
        } else {
            sendErrorFuse = false;
        }
    }

    /**
     * 设置 Agent State . true if Pause, false if Running
     *
     * @param isAgentStateFused
     */
    public static void setAgentStateFuse(boolean isAgentStateFused) {
        // Notifies only on a change, so repeated calls with the same value are ignored.
        if (agentStateFuse != isAgentStateFused) {
            agentStateFuse = isAgentStateFused;
            if (agentStateFuse) {
                log.monitor("Agent state is Pause.");
                startFuse();
            } else {
                log.monitor("Agent state is Running.");
                recoverFuse();
            }
        }
    }

    /**********************************************
     * the static methods below are for caller     ***
     **********************************************/
    private static void addErrorCount(AExcCountFuse aExcCountFuse) {
        // Once the counter is already exceeded, further errors are ignored, so the fuse starts
        // once per streak. When addErrorCount reports that this error fused it, the flag matching
        // the counter's type is set before listeners are told. Any exception, including one thrown
        // by a listener, is logged and swallowed.
        try {
            if (aExcCountFuse == null) {
                return;
            }

            if (!aExcCountFuse.isExceed()) {
                boolean isFuse = aExcCountFuse.addErrorCount(false);
                if (isFuse) {
                    if (aExcCountFuse instanceof LicenseExcFuseProcessor) {
                        licenseExcFuse = true;
                    } else if (aExcCountFuse instanceof HeartBeatFuseProcessor) {
                        heartBeatFuse = true;
                    } else if (aExcCountFuse instanceof SendDataFuseProcessor) {
                        sendErrorFuse = true;
                    }
                    startFuse();
                }
            }
        } catch (Exception ex) {
            log.error("add error count exception = ", ex);
        }
    }

    private static void resetErrorCount(AExcCountFuse aExcCountFuse) {
        try {
            if (aExcCountFuse == null) {
                return;
            }

            // isExceed is read before reset(), so listeners hear a recovery only when this counter
            // had actually fused. The flag is cleared even if it was never set, and other flags
            // may still keep the agent fused, which getFuse reports.
            boolean isFuse = aExcCountFuse.isExceed();
            if (aExcCountFuse instanceof LicenseExcFuseProcessor) {
                licenseExcFuse = false;
            } else if (aExcCountFuse instanceof HeartBeatFuseProcessor) {
                heartBeatFuse = false;
            } else if (aExcCountFuse instanceof SendDataFuseProcessor) {
                sendErrorFuse = false;
            }
            aExcCountFuse.reset();
            if (isFuse) {
                recoverFuse();
            }
        } catch (Exception ex) {
            log.error("reset error count exception = ", ex);
        }
    }

    public static void addHeartBeatExcCount() {
        addErrorCount(heartBeatFuseProcessor);
    }

    /**
     * Sets the heartbeat flag directly and only logs. It neither notifies listeners nor touches
     * the heartbeat counter.
     */
    public static void setFirstHeartBeatFuse(boolean fuse) {
        if (heartBeatFuse != fuse) {
            heartBeatFuse = fuse;
            if (heartBeatFuse) {
                log.error("FirstHeartBeat failed ! JavaAgent start FirstHeartBeat Fuse!");
            } else {
                log.monitor("FirstHeartBeat success ! JavaAgent recover FirstHeartBeat Fuse!");
            }
        }
    }

    public static void resetHeartBeatExcCount() {
        resetErrorCount(heartBeatFuseProcessor);
    }

    public static void addSendErrorCount() {
        addErrorCount(sendDataFuseProcessor);
    }

    public static void resetSendErrorCount() {
        resetErrorCount(sendDataFuseProcessor);
    }

    public static void addLicenseErrorCount() {
        addErrorCount(licenseExcFuseProcessor);
    }

    public static void resetLicenseErrorCount() {
        resetErrorCount(licenseExcFuseProcessor);
    }

    /**
     * 设置Agent License ,如果License为false，则不存在不过期熔断等问题，则LicenseState设置为0
     *
     * @param isLicenseFuse
     */
    public static void setLicenseFused(boolean isLicenseFuse) {
        // licenseFuse starts true, so the agent stays fused until the first call with false. That
        // call, like every call with false, also resets licenseState to 0.
        if (isLicenseFuse != licenseFuse) {
            licenseFuse = isLicenseFuse;
            if (licenseFuse) {
                log.monitor("Agent License expired.");
                startFuse();
            } else {
                log.monitor("Agent License ok.");
                recoverFuse();
            }
        }
        if (!isLicenseFuse) {
            setLicenseState(0);
        }
    }

    public static void setLicenseState(String stateStr) {
        // A parse failure, including a null string, leaves the default 3, and only 1 to 4 are
        // stored. Example: "2" stores 2, "abc" stores 3, and "7" changes nothing.
        int state = 3;
        try {
            state = Integer.parseInt(stateStr);
        } catch (Exception ex) {
        }
        if (state == 1 || state == 2 || state == 3 || state == 4) {
            setLicenseState(state);
        }
    }

    public static void setLicenseState(int state) {
        licenseState = state;
    }

    /**
     * 重新设置检测时间间隔
     *
     * @param interval
     */
    private static void setFuseCycleInterval(long interval) {
        // Zero is accepted and makes the loop poll without pausing.
        if (interval < 0) {
            fuseCycleInterval = 10000L;
        } else {
            fuseCycleInterval = interval;
        }
    }

    private static void setFuseBusyCycleInterval(long interval) {
        if (interval < 0) {
            fuseBusyCycleInterval = 10000L;
        } else {
            fuseBusyCycleInterval = interval;
        }
    }

    /**
     * 设置本地配置文件状态
     *
     * @param isConfigFuse
     */
    private static void setLocalConfigFuse(boolean isConfigFuse) {
        // An exception, such as one from a listener, is logged and forces the flag back to false
        // without a recovery notice.
        try {
            if (configFuse != isConfigFuse) {
                configFuse = isConfigFuse;
                if (configFuse) {
                    log.monitor("Agent local config state is Pause.");
                    startFuse();
                } else {
                    log.monitor("Agent local config state is running.");
                    recoverFuse();
                }
            }
        } catch (Exception ex) {
            log.warn("Agent local config state Exception = [%s]", ex);
            configFuse = false;
        }
    }

    /**
     * 注册熔断、恢复接口类
     *
     * @param inte
     */
    public static void registerFuseInterface(FuseInterface inte) {
        // Duplicates are kept, and each copy receives every callback.
        fuseInterfaces.add(inte);
    }

    /**
     * 注销熔断、恢复接口类
     *
     * @param inte
     */
    public static void unregisterFuseInterface(FuseInterface inte) {
        // Removes every entry identical to inte. The i-- makes the loop revisit the position whose
        // element moved down after a removal.
        for (int i = 0; i < fuseInterfaces.size(); i++) {
            if (fuseInterfaces.get(i) == inte) {
                fuseInterfaces.remove(inte);
                i--;
            }
        }
    }

    /**
     * 检查熔断，包含资源类熔断状态。
     */
    private void checkFuse() {
        // After close the processors are null and checking stops.
        if (jvmGCTimeFuseProcessor == null || jvmMemFuseProcessor == null || sysCPUFuseProcessor == null || sysMemFuseProcessor == null) {
            return;
        }
        // The combined resource state is captured before the four flags are refreshed, so that
        // only transitions reach listeners.
        boolean preFuse = getResourceFuse();
        //更新当前资源值：
        jvmHeapBusyFuse = jvmMemFuseProcessor.checkFused();
        jvmGCBusyFuse = jvmGCTimeFuseProcessor.checkFused();
        sysMemBusyFuse = sysMemFuseProcessor.checkFused();
        sysCpuBusyFuse = sysCPUFuseProcessor.checkFused();
        // The busy period applies while any one processor asks for acceleration, and it takes
        // effect from the next sleep.
        if (jvmMemFuseProcessor.isAccelerateCheck() || jvmGCTimeFuseProcessor.isAccelerateCheck() || sysMemFuseProcessor.isAccelerateCheck() || sysCPUFuseProcessor.isAccelerateCheck()) {
            cycleInterval = fuseBusyCycleInterval;
        } else {
            cycleInterval = fuseCycleInterval;
        }

        boolean currFuse = getResourceFuse();
        // Example: CPU fused at the last poll and only memory fused now leaves both states true,
        // so no notice is sent.
        if (!preFuse) { //pre is not fused
            if (currFuse) { //current fused
                startFuse();
            }
        } else { //pre is fused
            if (!currFuse) { //current not fused
                recoverFuse();
            }
        }
    }

    /**
     * 获取当前熔断状态：true is fuse, false is not fuse
     *
     * @return
     */
    public static boolean getFuse() {
        // Every cause counts, including agent state and local config. The non-short-circuit |
        // reads all ten flags.
        return jvmHeapBusyFuse | jvmGCBusyFuse | sysMemBusyFuse | sysCpuBusyFuse | heartBeatFuse | sendErrorFuse | agentStateFuse | licenseFuse | licenseExcFuse | configFuse;
    }

    /**
     * 获取资源类型当前熔断状态：true is fuse, false is not fuse
     *
     * @return
     */
    private static boolean getResourceFuse() {
        return jvmHeapBusyFuse || jvmGCBusyFuse || sysMemBusyFuse || sysCpuBusyFuse;
    }

    /**
     * 获取上传数据熔断状态：true is fuse, false is not fuse
     * <p>
     * 上传熔断状态包括资源超出，心跳超过次数，发送返回值异常次数，license熔断
     * Agent Running状态和本地配置文件状态不影响上传
     *
     * @return
     */
    public static boolean getUploadFuseState() {
        return jvmHeapBusyFuse | jvmGCBusyFuse | sysMemBusyFuse | sysCpuBusyFuse | heartBeatFuse | sendErrorFuse | licenseFuse | licenseExcFuse;
    }

    /**
     * 获取上传的熔断描述内容：离散数字，分号分隔符
     * <p>
     * 1:物理CPU超过阀值;2:物理内存超过阀值;3:GC耗时超过阀值;<br>
     * 4:JVM堆内存超过阀值;5:心跳失败或连接超时;6:返回值失败或连接超时;<br>
     * 7:License过期;8:License停用Agent;9:License配额超限;10:因异常导致熔断。
     *
     * 例如：java agent  cpu和内存超过阀值时，返回“1;2“；java agent 心跳和返回值失败时，返回”5;6“；
     * 无熔断时，返回空字符串
     *
     * @return
     */
    public static String getUploadFuseDescribe() {
        try {
            StringBuilder sb = new StringBuilder();
            // Array order fixes the codes: position i gives code i+1, so CPU is 1 and the send
            // error is 6. Agent-state and local-config fuses are not reported.
            boolean[] tags = new boolean[]{sysCpuBusyFuse, sysMemBusyFuse, jvmGCBusyFuse, jvmHeapBusyFuse, heartBeatFuse, sendErrorFuse};
            for (int i = 0; i < tags.length; i++) {  //自己定义的熔断 1~6
                if (tags[i]) {
                    sb.append((i + 1) + ";");
                }
            }
            // A licence exception takes precedence and yields 10 whatever licenseState holds.
            // Otherwise licenseState picks one of 7 to 10, and any other value, such as 0, adds
            // nothing even while licenseFuse is set.
            if (licenseExcFuse) {
                sb.append("10;");
            } else if (licenseFuse) {  // licence 熔断 7~10
                if (licenseState == 3) {
                    sb.append("7;");
                } else if (licenseState == 1) {
                    sb.append("8;");
                } else if (licenseState == 2) {
                    sb.append("9;");
                } else if (licenseState == 4) {
                    sb.append("10;");
                }
            }
            String ret = sb.toString();
            // Example: CPU and heartbeat fused give "1;5;", which is trimmed to "1;5". With
            // nothing fused the result is empty.
            if (ret.endsWith(";")) {
                ret = ret.substring(0, ret.length() - 1);
            }
            return ret;
        } catch (Exception ex) {
            log.error("getFuseLog Exception : [%s]", ex);
            return "";
        }
    }

    /**
     * 获取熔断信息字符串
     *
     * @return
     */
    public static String getFuseLog() {
        try {
            StringBuilder sb = new StringBuilder();
            // Same order as the upload codes plus the agent-state entry. Each label keeps a
            // trailing space that is not trimmed, and the local-config flag is not listed.
            boolean[] tags = new boolean[]{sysCpuBusyFuse, sysMemBusyFuse, jvmGCBusyFuse, jvmHeapBusyFuse, heartBeatFuse, sendErrorFuse, agentStateFuse};
            String[] strs = new String[]{"[System cpu percent fuse] ", "[System Heap memory percent fuse] ", "[GC CPU Time percent fuse] ", "[JVM Heap memory percent fuse] ", "[HeartBeat execption fuse] ", "[Send Data execption fuse] ", "[Agent state fuse] "};
            for (int i = 0; i < tags.length; i++) {
                if (tags[i]) {
                    sb.append(strs[i]);
                }
            }
            if (licenseExcFuse) {
                sb.append("[Agent License exception fuse] ");
            } else if (licenseFuse) {
                if (licenseState == 3) {
                    sb.append("[Agent License expired fuse] ");
                } else if (licenseState == 1) {
                    sb.append("[Agent License Agent stop fuse] ");
                } else if (licenseState == 2) {
                    sb.append("[Agent License quota fuse] ");
                } else if (licenseState == 4) {
                    sb.append("[Agent License exception fuse] ");
                }
            }
            return sb.toString();
        } catch (Exception ex) {
            log.error("getFuseLog Exception : [%s]", ex);
            // On failure the exception text is returned in place of the labels.
            return ex.toString();
        }
    }

    /**
     * 恢复Agent工作，日志输出、采集、发送正常
     */
    private static void recoverFuse() {
        // Broadcast to every listener whenever any single cause recovers, even if other flags
        // still hold. An exception from one listener skips the remaining listeners and propagates
        // to the caller.
        log.monitor("Fuse recovery, Agent starts to work normally.");
        if (fuseInterfaces.size() > 0) {
            for (FuseInterface fuse : fuseInterfaces) {
                fuse.fuseRecover();
            }
        }
    }

    /**
     * 熔断Agent工作，日志输出、采集、发送停止
     */
    private static void startFuse() {
        // Called for each new cause, so a listener may receive fuseStart several times before a
        // fuseRecover.
        log.monitor("Start fusing, Agent stops working.");
        if (fuseInterfaces.size() > 0) {
            for (FuseInterface fuse : fuseInterfaces) {
                fuse.fuseStart();
            }
        }
    }

    /**
     * 周期性检测资源类熔断状态，Agent暂停或调试熔断开启时跳过检测。
     */
    public void run() {
        while (running.get()) {
            try {
                // Sleeping first means the first check happens one full period after start.
                Thread.sleep(cycleInterval);
                // While the agent is paused or debug fuse is enabled, the resource flags keep
                // their last values.
                if (agentStateFuse || AgentConfig.getInstance().getDebugModel().isDebugFuseEnable()) {
                    continue;
                }
                checkFuse();
            } catch (Exception ex) {
                // Exceptions, including an interrupt during the sleep, are logged and the loop
                // carries on.
                log.error("exception [%s]", ex);
            }
        }
        // close runs on this thread once stop has cleared the running flag.
        this.close();
    }

    /**
     * 启动熔断机制
     */
    public void start() {
        // Synchronised so that concurrent calls create at most one thread per instance. Because
        // fuseThread is set first, a failure afterwards is only logged and later calls do not
        // retry.
        synchronized (this) {
            if (this.fuseThread == null) {
                try {
                    this.fuseThread = new Thread(this);
                    this.fuseThread.setName(serviceName);
                    // A daemon thread does not keep the JVM alive.
                    this.fuseThread.setDaemon(true);
                    this.fuseThread.start();
                    licenseWorker = new LicenseWorker("APM-License-Monitor");
                    licenseWorker.start();
                    heartBeatDataWorker = new HeartBeatDataWorker();
                    heartBeatDataWorker.start();
                    uploadFuseStateWorker = new UploadFuseStateWorker();
                    uploadFuseStateWorker.start();
                } catch (Exception e) {
                    log.error("Error starting fuse -> %s", e);
                }
            }
        }
    }

    /**
     * 解析字符串为double，为空或解析失败时返回-1
     *
     * @param data
     */
    public static double parseDouble(String data) {
        // Example: "1.5" gives 1.5, while null, "" or "abc" give -1.0.
        if (data == null || "".equals(data)) {
            return -1.0;
        }
        double ret = -1.0;
        try {
            ret = Double.parseDouble(data);
        } catch (Exception ex) {
            //   Nothing to do
        }
        return ret;
    }

    /**
     * Only flags the loop to end. The static state is cleared by close when the loop next wakes.
     */
    public void stop() {
        running.set(false);
        if (licenseWorker != null) {
            licenseWorker.stop();
            heartBeatDataWorker.shutdown();
            uploadFuseStateWorker.stop();
        }
    }

    /**
     * 释放熔断处理器并重置熔断状态
     */
    public void close() {
        // licenseFuse returns to true, so a fresh start is fused until the licence is confirmed.
        // licenseState, agentState and the intervals keep their values.
        jvmMemFuseProcessor = null;
        jvmGCTimeFuseProcessor = null;
        sysMemFuseProcessor = null;
        sysCPUFuseProcessor = null;
        heartBeatFuseProcessor = null;
        sendDataFuseProcessor = null;
        licenseExcFuseProcessor = null;

        configFuse = false;//本地配置文件标志标记
        agentStateFuse = false;//Agent状态改变标志位
        jvmHeapBusyFuse = false;//JVM内存标志位
        jvmGCBusyFuse = false;//GC耗时标记点
        sysMemBusyFuse = false;//系统内存标记点
        sysCpuBusyFuse = false;//系统CPU标记点
        heartBeatFuse = false;//心跳标记点
        sendErrorFuse = false;//获取返回值失败标记点
        licenseFuse = true;//license是否过期，过期之后变熔断
        licenseExcFuse = false;//License通信产生异常
        fuseInterfaces.clear();
    }

    /**
     * Callbacks run on whichever thread changed the state: the polling thread, a config listener,
     * or a caller of the static setters.
     */
    public interface FuseInterface {

        /**
         * 熔断开始接口
         */
        void fuseStart();

        /**
         * 恢复接口
         */
        void fuseRecover();
    }
}
