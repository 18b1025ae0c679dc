package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixnodor.agent.spy.IxnodorSpy;

import billing.Billing;

import stubs.collector.Collector;
import stubs.collector.Collector.Request;

/** The agent's traffic with its collector/management server, against the server's stand-in. */
public class CollectorTest {

    /**
     * Starts where the licence check lets the JVM data through: collects a sample with the agent's
     * own classes, its thread pool included, sends it and reports the end of a thread-analysis task.
     */
    public static class JvmApp {
        public static void main(String[] args) throws Exception {
            while (IxnodorSpy.ixnodorSpy == null) {
                Thread.sleep(100);
            }
            // found by the agent's hook on the pool's constructors
            ThreadPoolExecutor pool = new ThreadPoolExecutor(2, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            pool.submit(() -> 1).get();
            ClassLoader core = IxnodorSpy.ixnodorSpy.getClass().getClassLoader();
            Class<?> agentClass = core.loadClass("com.ixnodor.agent.core.AgentInstance");
            Object agent = agentClass.getMethod("getAgentInstance").invoke(null);
            Class<?> processorClass = core.loadClass("com.ixnodor.agent.core.jvm.JvmProcessor");
            Object processor = processorClass.getConstructor(agentClass, String.class).newInstance(agent, "");
            @SuppressWarnings("unchecked")
            Map<String, Object> sample = (Map<String, Object>) processorClass
                    .getMethod("collectJVMInfo", boolean.class, String.class, long.class).invoke(processor, true, "", 20000L);
            Class<?> pools = core.loadClass("com.ixnodor.agent.core.threadpool.ThreadPoolExecutorProcessor");
            pools.getMethod("samplePoolInfos").invoke(null);
            sample.put("thread_pool_infos", pools.getMethod("preSendThreadPoolInfos").invoke(null));
            Class<?> senderClass = core.loadClass("com.ixnodor.agent.core.jvm.JvmDataSendWorker");
            Object sender = senderClass.getConstructor(String.class, java.util.concurrent.BlockingQueue.class)
                    .newInstance("test", new LinkedBlockingQueue<Object>());
            Method send = senderClass.getDeclaredMethod("sendDataByProxy", Map.class);
            send.setAccessible(true);
            send.invoke(sender, sample);
            Object monitor = core.loadClass("com.ixnodor.agent.core.jvm.JvmMonitorThread")
                    .getConstructor(agentClass, String.class, java.util.concurrent.BlockingQueue.class)
                    .newInstance(agent, "test", new LinkedBlockingQueue<Object>());
            monitor.getClass().getMethod("SetJvmEndTime", String.class).invoke(monitor, args[0]);
            System.out.println("jvm data sent");
            pool.shutdown();
        }
    }

    /** Starts where the licence check lets trace records through: posts a batch of two. */
    public static class TraceApp {
        public static void main(String[] args) throws Exception {
            while (IxnodorSpy.ixnodorSpy == null) {
                Thread.sleep(100);
            }
            Class<?> output = IxnodorSpy.ixnodorSpy.getClass().getClassLoader()
                    .loadClass("com.ixnodor.agent.core.integ.SendProxyPoolTraceOutput");
            Object sender = output.getConstructors()[0].newInstance(null, null, 16, 64, 3, 0L, 1L, 5, null, null);
            Method send = output.getDeclaredMethod("send", List.class);
            send.setAccessible(true);
            send.invoke(sender, java.util.Arrays.asList("{\"trace_id\":\"t1\"}", "{\"trace_id\":\"t2\"}"));
            System.out.println("traces sent");
        }
    }

    static Collector collector;
    static AgentRun run;

    /** A run of the agent against the stand-in, with the intervals at their shortest. */
    static AgentRun agent(Collector collector, Class<?> main, String... args) throws Exception {
        AgentRun run = new AgentRun(main, args);
        for (String line : new String[] {"SendDomain=" + collector.url(), "ConfigDomain=" + collector.url(),
                "heartbeat.cycle.interval=20", "server.config.cycle.interval=20", "host.cycle.interval=20",
                "license.cycle.interval=1", "jvm.interval=20"}) {
            run.conf(line);
        }
        return run;
    }

    /** Jobs 1 to 3 share one run of 60 seconds. */
    @BeforeClass
    public static void startAgent() throws Exception {
        collector = new Collector("127.0.0.1", 0);
        run = agent(collector, Billing.class, "60");
        run.start();
    }

    @AfterClass
    public static void stopAgent() {
        if (run != null && run.process != null) {
            run.process.destroyForcibly();
        }
        if (collector != null) {
            collector.stop();
        }
    }

    static long number(String key, String json) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?(-?\\d+)").matcher(json);
        assertTrue(key + " in " + json, m.find());
        return Long.parseLong(m.group(1));
    }

    @Test
    public void registersTheHostThenTheApplicationAndUsesTheirIds() throws Exception {
        List<Request> hosts = collector.await("/v2/app/registerHost", 1, 30);
        List<Request> apps = collector.await("/v2/app/create", 1, 30);
        assertEquals(run.output(), 1, hosts.size());
        assertEquals(run.output(), 1, apps.size());
        long hostId = number("host_id", hosts.get(0).body);
        long appId = number("appId", apps.get(0).body);
        assertEquals(hostId, number("hostId", apps.get(0).body));
        assertTrue(apps.get(0).body, apps.get(0).body.contains("\"serviceType\":\"JAVA\""));
        List<Request> all = collector.requests(null);
        assertTrue(all.toString(), all.indexOf(hosts.get(0)) < all.indexOf(apps.get(0)));
        for (Request later : collector.await("/api/v1/agent/heartbeat", 1, 30)) {
            assertEquals(later.body, hostId, number("hostId", later.body));
        }
        for (Request later : collector.await("/api/v70/agent/getLastModify", 1, 30)) {
            assertEquals(later.body, hostId, number("hostId", later.body));
            assertEquals(later.body, appId, number("appId", later.body));
        }
    }

    @Test
    public void takesTheLicenceRefusalAndStaysFused() throws Exception {
        List<Request> checks = collector.await("/v2/licence/verification", 1, 30);
        assertFalse(run.output(), checks.isEmpty());
        assertTrue(checks.get(0).body, checks.get(0).body.contains("\"service_type\":\"JAVA\""));
        // refused as expired (4116): fused, and the reason 7 is reported
        List<Request> fuse = collector.await("/api/v1/agent/fuseHeart", 1, 50);
        assertFalse(run.output(), fuse.isEmpty());
        assertEquals(fuse.get(0).body, 1, number("fuseState", fuse.get(0).body));
        assertTrue(fuse.get(0).body, fuse.get(0).body.contains("\"fuseDescribe\":\"7\""));
        // jvm.interval is 20 s: no JVM data went out while fused
        for (Request data : collector.requests("/api/v2/data/receive")) {
            assertFalse(data.body, "jvmTopic".equals(data.headers.getFirst("RoutingKey")));
        }
    }

    @Test
    public void sendsHeartbeatsAtTheirIntervalAndReportsTheFuseState() throws Exception {
        List<Request> beats = collector.await("/api/v1/agent/heartbeat", 2, 50);
        assertTrue(run.output(), beats.size() >= 2);
        assertEquals(beats.get(0).body, 1, number("isFirst", beats.get(0).body));
        assertEquals(beats.get(1).body, 0, number("isFirst", beats.get(1).body));
        assertEquals(number("timestamp", beats.get(0).body), number("timestamp", beats.get(1).body));
        assertFalse(collector.await("/api/v1/agent/fuseHeart", 1, 50).isEmpty());
    }

    @Test
    public void fusesWhenHeartbeatsFailAndRecoversWhenTheyPass() throws Exception {
        Collector collector = new Collector("127.0.0.1", 0);
        // with the native agent, whose own send state is no fault
        AgentRun run = agent(collector, Billing.class, "120").nativeAgent();
        run.conf("fuse.heartbeat.exc.max.count=1");
        run.start();
        try {
            assertFalse(run.output(), collector.await("/api/v1/agent/heartbeat", 1, 30).isEmpty());
            collector.fail("/api/v1/agent/heartbeat");
            List<Request> fuse = collector.await("/api/v1/agent/fuseHeart", 1, 50);
            assertFalse(run.output(), fuse.isEmpty());
            assertTrue(fuse.get(0).body, fuse.get(0).body.contains("\"fuseDescribe\":\"5;7\""));
            collector.fail(null);
            fuse = collector.await("/api/v1/agent/fuseHeart", 2, 70);
            assertEquals(run.output(), 2, fuse.size());
            assertTrue(fuse.get(1).body, fuse.get(1).body.contains("\"fuseDescribe\":\"7\""));
        } finally {
            run.process.destroyForcibly();
            collector.stop();
        }
    }

    @Test
    public void appliesTheServersConfigurationAndUserDefinedRules() throws Exception {
        Collector collector = new Collector("127.0.0.1", 0);
        AgentRun run = agent(collector, Billing.class, "90").nativeAgent();
        collector.configure("\"agent_state\":\"1\",\"sampling\":\"50\"", "{}");
        run.start();
        try {
            assertTrue(run.output(), awaitNative(run, "TraceNative.setSampling 50", 40));
            assertFalse(String.join("\n", run.nativeLog()), String.join("\n", run.nativeLog()).contains("TraceNative.setNodeEnter"));
            collector.configure("\"agent_state\":\"1\",\"sampling\":\"30\"",
                    "{\"business_rules\":[{\"rule_type\":\"Class\",\"business_id\":7,\"custom_rules\":[{\"type\":\"Class\","
                            + "\"className\":\"" + Billing.class.getName() + "\",\"methodRules\":[{\"methodRuleType\":\"Name\","
                            + "\"methodRuleValue\":\"charge\",\"parameters\":\"N.A\",\"parameterValues\":\"N.A\"}]}]},"
                            // the server's N.A, also where an enum is read
                            + "{\"rule_type\":\"N.A\",\"business_id\":8}]}");
            assertTrue(run.output(), awaitNative(run, "TraceNative.setSampling 30", 50));
            assertTrue(run.output(), awaitNative(run, "TraceNative.setNodeEnter", 30));
            assertTrue(collector.requests("/api/v70/agent/getCodeSetting").size() >= 2);
        } finally {
            run.process.destroyForcibly();
            collector.stop();
        }
    }

    static boolean awaitNative(AgentRun run, String call, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        do {
            for (String line : run.nativeLog()) {
                if (line.startsWith(call)) {
                    return true;
                }
            }
            Thread.sleep(200);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void collectsAndSendsJvmDataBehindTheLicenceCheck() throws Exception {
        Collector collector = new Collector("127.0.0.1", 0);
        AgentRun run = agent(collector, JvmApp.class, "5");
        try {
            assertEquals(run.output(), 0, run.run(90));
            assertTrue(run.output(), run.output().contains("jvm data sent"));
            List<Request> data = collector.requests("/api/v2/data/receive");
            assertEquals(data.toString(), 1, data.size());
            Request jvm = data.get(0);
            assertEquals("jvmTopic", jvm.headers.getFirst("RoutingKey"));
            for (String key : new String[] {"\"heapMem\"", "\"nest_GCS\"", "\"threadStatis\"", "\"coll_time\"",
                    "\"pool_type\":\"java.util.concurrent.ThreadPoolExecutor\"", "\"core_pool_size\":2", "\"completed_task_count\":1"}) {
                assertTrue(key + " in " + jvm.body, jvm.body.contains(key));
            }
            List<Request> end = collector.requests("/api/v1/agent/setJvmEndTime");
            assertEquals(1, end.size());
            assertEquals(5, number("jvmId", end.get(0).body));
        } finally {
            collector.stop();
        }
    }

    @Test
    public void uploadsTraceRecordsInBatchesBehindTheLicenceCheck() throws Exception {
        Collector collector = new Collector("127.0.0.1", 0);
        AgentRun run = agent(collector, TraceApp.class);
        try {
            assertEquals(run.output(), 0, run.run(90));
            List<Request> data = collector.requests("/api/v2/data/receive");
            assertEquals(data.toString(), 1, data.size());
            assertEquals("javaTopic", data.get(0).headers.getFirst("RoutingKey"));
            assertEquals("2", data.get(0).headers.getFirst("DataCount"));
            assertEquals("[{\"trace_id\":\"t1\"},{\"trace_id\":\"t2\"}]", data.get(0).body);
        } finally {
            collector.stop();
        }
    }

    @Test
    public void fusesOverTheHeapThresholdAndRecoversUnderIt() throws Exception {
        Collector collector = new Collector("127.0.0.1", 0);
        AgentRun run = agent(collector, Billing.class, "150");
        run.conf("fuse.heap.usedpercent=0.01");
        run.conf("fuse.jvm.heapused.busy.max.count=1");
        run.conf("fuse.jvm.heapused.free.max.count=1");
        run.start();
        try {
            List<Request> fuse = collector.await("/api/v1/agent/fuseHeart", 1, 50);
            assertFalse(run.output(), fuse.isEmpty());
            assertTrue(fuse.get(0).body, fuse.get(0).body.contains("\"fuseDescribe\":\"4;7\""));
            run.conf("fuse.heap.usedpercent=99");
            fuse = collector.await("/api/v1/agent/fuseHeart", 2, 100);
            assertEquals(run.output(), 2, fuse.size());
            assertTrue(fuse.get(1).body, fuse.get(1).body.contains("\"fuseDescribe\":\"7\""));
        } finally {
            run.process.destroyForcibly();
            collector.stop();
        }
    }

    @Test
    public void backsOffWhenTheHeartbeatSaysSo() throws Exception {
        Collector collector = new Collector("127.0.0.1", 0);
        AgentRun run = agent(collector, Billing.class, "60");
        collector.heartbeatData("{\"code\":2,\"appName\":\"app\"}");
        run.start();
        try {
            List<Request> status = collector.await("/api/v1/agent/agentStatus", 2, 50);
            assertEquals(run.output(), 2, status.size());
            // the notice after a start, then the back-off's result: done (6), there being no backup to go back to
            assertTrue(status.get(0).body, status.get(0).body.contains("\"code\":\"-1\""));
            assertEquals(status.get(1).body, 6, number("code", status.get(1).body));
            assertEquals(status.get(1).body, -1, number("backupVersion", status.get(1).body));
        } finally {
            run.process.destroyForcibly();
            collector.stop();
        }
    }
}
