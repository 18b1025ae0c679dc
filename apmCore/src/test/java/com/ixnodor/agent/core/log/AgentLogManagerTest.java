package com.ixnodor.agent.core.log;

import com.ixnodor.agent.common.log.AgentLog;
import com.ixnodor.agent.common.log.AgentLogLevel;
import com.ixnodor.agent.common.log.FileTrapper;
import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.AgentConfig;
import com.ixnodor.agent.core.config.ConfigManager;
import com.ixnodor.agent.core.config.ConfigMonitorThread;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AgentLogManagerTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void tearDown() {
        ConfigManager.shutdown();
        AgentConfig.getInstance();
        AgentConfig.close();
        System.clearProperty("agentRootPath");
        IxnodorLogger.resetLogLevel();
    }

    @Test
    public void logWrittenAtTheConfiguredLevelUntilRolledBack() throws Exception {
        FileOutputStream out = new FileOutputStream(new File(home.newFolder("conf"), "agent.properties"));
        // reset.times -2 cancels the 2 minute grace, so the first check rolls the level back
        out.write("agent.log.level=INFO\nagent.log.level.reset.times=-2\n".getBytes("ISO-8859-1"));
        out.close();
        System.setProperty("agentRootPath", home.getRoot().getPath());
        ConfigManager.configInit(home.getRoot().getPath(), null);
        AgentLogManager.logInit();

        AgentLog log = IxnodorLogger.getLog(AgentLogManagerTest.class);
        log.info("info %s", "written");
        log.debug("debug written");
        File file = new File(home.getRoot(), "logs/javaagent.log");
        String text = waitFor(file, "info written");
        assertTrue(text.contains("|INFO|"));
        assertTrue(text.contains("|AgentLogManagerTest|"));
        assertFalse(text.contains("debug written"));

        new ConfigMonitorThread("test").process();
        AgentConfig.getInstance().refresh();
        log.info("info after rollback");
        log.error("error after rollback");
        text = waitFor(file, "error after rollback");
        assertFalse(text.contains("info after rollback"));
    }

    @Test
    public void filesRollOverAndMismatchedFormatsKeepTheirText() throws Exception {
        File file = new File(home.getRoot(), "logs/javaagent.log");
        FileTrapper trapper = new FileTrapper(file, 30, 100, 0, false);
        trapper.reset(2, 150, false);
        for (int i = 0; i < 5; i++) {
            trapper.trap(AgentLogLevel.ERROR, "t", null, "100% line %s", null, i);
        }
        trapper.shutdown();
        trapper.close();
        assertTrue(new File(file.getPath() + ".1").exists());
        assertFalse(new File(file.getPath() + ".2").exists());
        assertTrue(read(file).contains("100% line %s [4]"));
        // without arguments the message is kept as it is
        assertTrue(FileTrapper.format(AgentLogLevel.WARN, "t", null, "50% %s", null).contains("|50% %s"));
    }

    private static String waitFor(File file, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (file.exists() && read(file).contains(text)) {
                break;
            }
            Thread.sleep(100);
        }
        String content = read(file);
        assertTrue(content, content.contains(text));
        return content;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
