package com.ixnodor.agent.core.config;

import com.ixnodor.agent.common.log.IxnodorLogger;
import com.ixnodor.agent.core.config.model.ConfigFuseModel;
import com.ixnodor.agent.core.log.AgentLogManager;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigManagerTest {
    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    @After
    public void tearDown() {
        ConfigManager.shutdown();
        AgentConfig.getInstance();
        AgentConfig.close();
        System.clearProperty("agentRootPath");
        System.clearProperty("CW_APP_NAME");
        IxnodorLogger.resetLogLevel();
    }

    @Test
    public void fileThenSystemPropertiesMergeAndFileChangesAreReapplied() throws Exception {
        File conf = home.newFolder("conf");
        File file = new File(conf, "agent.properties");
        write(file, "SendDomain=http://127.0.0.1:18080/\nConfigDomain=http://127.0.0.1:18080\n"
                + "appName=fileApp\ntracer.max.stacks=100\nsql.param=true\n");
        System.setProperty("agentRootPath", home.getRoot().getPath());
        // -D value under the environment variable's name, read by EnvConfigUtil after the file
        System.setProperty("CW_APP_NAME", "envApp");

        ConfigManager.configInit(home.getRoot().getPath(), null);
        AgentLogManager.logInit();
        AgentConfig cfg = AgentConfig.getInstance();
        assertEquals("envApp", cfg.getBasicModel().getAppName());
        assertEquals(100, cfg.getTraceModel().getMaxTraceRecord());
        assertTrue(cfg.getSqlModel().isSqlParam());
        assertEquals("http://127.0.0.1:18080/api/v70/agent/getLastModify", cfg.getUrlModel().getLastModifyUrl());
        assertFalse(IxnodorLogger.isLogLevel(IxnodorLogger.LOG_DEBUG));

        write(file, "SendDomain=http://127.0.0.1:18080\nConfigDomain=http://127.0.0.1:18080\n"
                + "appName=fileApp\ntracer.max.stacks=200\nagent.log.level=DEBUG\n");
        file.setLastModified(file.lastModified() + 5000);
        // one cycle of the local monitor thread
        new LocalConfigMonitorThread("test").process();
        for (int i = 0; i < 50 && cfg.getTraceModel().getMaxTraceRecord() != 200; i++) {
            Thread.sleep(100);
        }
        assertEquals(200, cfg.getTraceModel().getMaxTraceRecord());
        assertFalse("a key removed from the file falls back to its default", cfg.getSqlModel().isSqlParam());
        assertEquals("envApp", cfg.getBasicModel().getAppName());
        assertTrue("the log listener re-applied the level", IxnodorLogger.isLogLevel(IxnodorLogger.LOG_DEBUG));
    }

    @Test
    public void malformedNumberStopsTheModelWithEarlierFieldsUpdated() {
        ConfigFuseModel fuse = new ConfigFuseModel();
        Properties p = new Properties();
        p.setProperty("fuse", "true");
        p.setProperty("fuse.cycle.interval", "30");
        p.setProperty("fuse.heap.usedpercent", "ninety");
        p.setProperty("fuse.jvm.heapused.busy.max.count", "7");
        fuse.resetConfig(p);
        assertTrue(fuse.isFuseEnable());
        assertEquals(30000, fuse.getFuseInterval());
        assertEquals(80.0, fuse.getFuseJvmMemUsedPercent(), 0.0);
        assertEquals(3, fuse.getFuseJvmMemBusyMaxCount());
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
    }
}
