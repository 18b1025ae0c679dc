package com.ixnodor.agent.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class AgentLogTest {

    /** Lives long enough for the log writer to drain its queue. */
    public static class App {
        public static void main(String[] args) throws Exception {
            Thread.sleep(3000);
        }
    }

    @Test
    public void logWrittenAtTheLevelOfTheFileOverriddenByASystemProperty() throws Exception {
        AgentRun run = new AgentRun(App.class).conf("agent.log.level=WARN").jvm("-DCW_LOG_LEVEL=INFO");
        int exit = run.run(120);
        assertEquals(run.output(), 0, exit);
        File file = run.home.resolve("logs/javaagent.log").toFile();
        String log = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("|INFO|APM-INIT-THREAD|AgentConfig|Total Config = ["));
        assertTrue(log, log.contains("agent.log.level=INFO"));
        assertFalse(log, log.contains("|DEBUG|"));
    }
}
