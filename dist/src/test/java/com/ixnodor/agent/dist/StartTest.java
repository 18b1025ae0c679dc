package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Test;

public class StartTest {

    /** The application the agent starts with. */
    public static class App {
        public static void main(String[] args) throws Exception {
            System.out.println("app says hello");
            // null: the bootstrap loader alone
            System.out.println("spy on the bootstrap path: "
                    + Class.forName("com.ixnodor.agent.spy.IxnodorSpy", false, null).getName());
        }
    }

    @Test
    public void startsWithTheJvmAndPushesItsSettingsToTheNativeAgent() throws Exception {
        AgentRun run = new AgentRun(App.class).nativeAgent();
        int exit = run.run(120);
        String out = run.output();
        assertEquals(out, 0, exit);
        assertTrue(out, out.contains("app says hello\n"));
        assertTrue(out, out.contains("spy on the bootstrap path: com.ixnodor.agent.spy.IxnodorSpy\n"));
        assertTrue(out, out.contains("[ixnodor] JavaAgent Root Path = [" + run.home + "]"));
        List<String> calls = run.nativeLog();
        String log = String.join("\n", calls);
        for (String call : new String[] {"TraceNative.initAgent", "TraceNative.setAgentID ", "TraceNative.setHostID ",
                "TraceNative.setAccountID ", "TraceNative.setAppInfo ", "CommonNative.setConfigItem agent.log.level ",
                "CommonNative.setLogPath " + run.home.resolve("logs") + " "}) {
            assertTrue(call + " in\n" + log, calls.stream().anyMatch(l -> l.startsWith(call)));
        }
        assertTrue(log, log.indexOf("TraceNative.initAgent") > log.indexOf("TraceNative.setAgentID"));
        File[] logs = run.home.resolve("logs").toFile().listFiles((dir, name) -> name.endsWith(".log"));
        assertTrue("no agent log in " + run.home.resolve("logs"), logs.length > 0 && logs[0].length() > 0);
    }
}
