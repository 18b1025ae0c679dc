package com.ixnodor.agent.app;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs after the package phase: a child JVM starts the dx stand-in with the built jar as its
 * -javaagent, as an Ant build does through ANT_OPTS.
 */
public class AntAgentJarTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void antAgentMakesDxHandEachClassToInjectManager() throws Exception {
        String jar = new File(System.getProperty("agent.jar")).getAbsolutePath();
        File classes = new File(AppClasses.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File project = tmp.newFolder("project");
        new File(project, "assets").mkdirs();
        Files.write(new File(project, "assets/ixnodor-mobile.xml").toPath(),
                "<agent-app><filter-package><item>demo.App</item></filter-package></agent-app>".getBytes("UTF-8"));
        File out = new File(project, "out");

        ProcessBuilder dx = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + project, "-javaagent:" + jar, "-cp", AppClasses.dxStandIn(tmp.newFolder("dx")).getPath(),
                "com.android.dx.command.dexer.Main", out.getPath(), classes.getPath(), "demo/Work.class", "demo/App.class");
        dx.environment().put("ANT_OPTS", "-javaagent:\"" + jar + "\"");
        assertEquals(0, dx.directory(project).inheritIO().start().waitFor());

        assertTrue(AppClasses.calls(Files.readAllBytes(new File(out, "demo/Work.class").toPath()), "ThreadProcessor"));
        assertArrayEquals(AppClasses.bytes("demo.App"), Files.readAllBytes(new File(out, "demo/App.class").toPath()));
    }
}
