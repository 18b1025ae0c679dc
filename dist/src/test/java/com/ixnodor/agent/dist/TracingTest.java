package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

import com.sun.tools.attach.VirtualMachine;

public class TracingTest {

    /**
     * tracer.stack.mode 2: classes on the white list and not on the black list report each call's
     * enter, return and exception to the trace natives.
     */
    @Test
    public void tracesTheWhiteListedApplicationMethods() throws Exception {
        AgentRun run = new AgentRun(shop.Shop.class).nativeAgent()
                .conf("tracer.stack.mode=2").conf("tracer.stack.white=shop.").conf("tracer.stack.black=shop.Audit");
        int exit = run.run(120);
        String out = run.output();
        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("audit 1\ncaught out of stock\ntotal 21\n"));
        List<String> log = run.nativeLog();
        String all = String.join("\n", log);
        // main, price twice and stock; Audit.note is black-listed
        List<String> enters = calls(log, "TraceNative.setNodeEnter ");
        assertEquals(all, 4, enters.size());
        assertEquals(all, 4, calls(log, "TraceNative.setNodeReturn ").size());
        assertEquals(all, 1, calls(log, "TraceNative.setNodeException ").size());
        assertTrue(all, all.contains("TraceNative.setNodeException java.lang.IllegalStateException 31 out of stock 12"));
        // one trace: every node carries the trace id main opened
        String traceId = enters.get(0).split(" ")[1];
        assertTrue(all, enters.stream().allMatch(l -> l.split(" ")[1].equals(traceId)));
        String symbols = String.join("\n", calls(log, "CommonNative.setSymbolIdToMap "));
        assertTrue(all, symbols.contains(" shop.Shop ") && !symbols.contains(" shop.Audit "));
    }

    /**
     * Attached to a running JVM the agent retransforms the loaded white-listed classes; uninstalled
     * it restores them, so later calls report nothing.
     */
    @Test
    public void attachRetransformsLoadedClassesAndUninstallRestoresThem() throws Exception {
        AgentRun run = new AgentRun(shop.Shop.class, "open").noJavaAgent()
                .conf("tracer.stack.mode=2").conf("tracer.stack.white=shop.");
        run.start();
        try {
            assertTrue(run.output(), run.await("shop open", 60));
            String jar = run.home.resolve("apmAgent.jar").toString();
            VirtualMachine vm = VirtualMachine.attach(String.valueOf(run.process.pid()));
            OutputStream in = run.process.getOutputStream();
            try {
                vm.loadAgent(jar, run.home.toString());
                in.write("call\n".getBytes(StandardCharsets.UTF_8));
                in.flush();
                assertTrue(run.output(), run.await("priced 11", 30));
                // the library was loaded by the launcher, so the natives were bound by RegisterNatives
                assertTrue(String.join("\n", run.nativeLog()), run.nativeLog().contains("TraceNative.initAgent"));
                String attached = agentThreads(run);
                assertTrue(attached, attached.contains("APM-Log-Writer"));
                // price and Audit.note, each entered and returned once
                assertEquals(String.join("\n", run.nativeLog()), 2, calls(run.nativeLog(), "TraceNative.setNodeReturn ").size());
                vm.loadAgent(jar, run.home + ",UNINSTALL");
            } finally {
                vm.detach();
            }
            assertTrue(run.output(), run.await("[ixnodor] uninstall agent success", 30));
            // the log writer ends (the monitors end after their sleep)
            String threads = agentThreads(run);
            for (int i = 0; i < 50 && threads.contains("APM-Log-Writer"); i++) {
                Thread.sleep(200);
                threads = agentThreads(run);
            }
            assertFalse(threads, threads.contains("APM-Log-Writer"));
            in.write("call\nstop\n".getBytes(StandardCharsets.UTF_8));
            in.flush();
            assertEquals(run.output(), 0, run.waitFor(60));
            assertEquals(run.output(), 2, run.output().split("priced 11", -1).length - 1);
            assertEquals(2, calls(run.nativeLog(), "TraceNative.setNodeEnter ").size());
        } finally {
            run.process.destroyForcibly();
        }
    }

    /** The names of the agent's threads (APM-...) running in the application, from a thread dump. */
    private static String agentThreads(AgentRun run) throws Exception {
        Process jcmd = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "jcmd").toString(),
                String.valueOf(run.process.pid()), "Thread.print").redirectErrorStream(true).start();
        String dump = new String(jcmd.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return Pattern.compile("^\"(APM-[^\"]*)\"", Pattern.MULTILINE).matcher(dump).results()
                .map(m -> m.group(1)).collect(Collectors.joining(" "));
    }

    private static List<String> calls(List<String> log, String prefix) {
        return log.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }
}
