package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.sun.tools.attach.VirtualMachine;

public class AttachTest {

    /** A running application: it echoes its input lines until "stop". */
    public static class App {
        public static void main(String[] args) throws Exception {
            System.out.println("app ready");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null && !line.equals("stop")) {
                System.out.println("app got " + line);
            }
            System.out.println("app done");
        }
    }

    @Test
    public void attachesToARunningJvmAndUninstalls() throws Exception {
        AgentRun run = new AgentRun(App.class).noJavaAgent();
        run.start();
        try {
            assertTrue(run.output(), run.await("app ready", 60));
            String jar = run.home.resolve("apmAgent.jar").toString();
            VirtualMachine vm = VirtualMachine.attach(String.valueOf(run.process.pid()));
            try {
                vm.loadAgent(jar, run.home.toString());
                assertTrue(run.output(), run.await("[ixnodor] JavaAgent Root Path = [" + run.home + "]", 30));
                // the library was loaded by the launcher, so the natives were bound by RegisterNatives
                assertTrue(String.join("\n", run.nativeLog()), run.nativeLog().contains("TraceNative.initAgent"));
                vm.loadAgent(jar, run.home + ",UNINSTALL");
            } finally {
                vm.detach();
            }
            assertTrue(run.output(), run.await("[ixnodor] uninstall agent success", 30));
            OutputStream in = run.process.getOutputStream();
            in.write("ping\nstop\n".getBytes(StandardCharsets.UTF_8));
            in.flush();
            assertEquals(run.output(), 0, run.waitFor(60));
            assertTrue(run.output(), run.output().contains("app got ping\napp done\n"));
        } finally {
            run.process.destroyForcibly();
        }
    }
}
