package com.ixnodor.agent.app;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs after the package phase: a child JVM with the built jar as its -javaagent, as ANT_OPTS gives
 * it to an Ant build, runs the dex task stand-in, which launches a dx script (that starts the dx
 * stand-in) and an apk step.
 */
public class AntAgentJarTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void antBuildHandsTheAgentToDxAndUploadsSymbols() throws Exception {
        List<String> uploads = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            uploads.add(exchange.getRequestURI().getPath() + new String(AppClasses.read(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String jar = new File(System.getProperty("agent.jar")).getAbsolutePath();
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        File classes = new File(AppClasses.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File project = tmp.newFolder("project");
        AppClasses.write(new File(project, "assets/ixnodor-mobile.xml"), "<agent-app><filter-package><item>demo.App</item></filter-package>"
                + "<autoUpload>true</autoUpload><appInfo><appKey>KEY2</appKey><userdomain>http://127.0.0.1:"
                + server.getAddress().getPort() + "</userdomain></appInfo></agent-app>");
        AppClasses.write(new File(project, "AndroidManifest.xml"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" android:versionName=\"2.0\"/>");
        AppClasses.write(new File(project, "proguard/mapping.txt"), "demo.App -> a.b:");
        AppClasses.write(new File(project, "libs/armeabi/libIxnodorCrash.so"), "crash");
        AppClasses.write(new File(project, "libs/armeabi/libnative.so"), "native");
        // like the SDK's dx script, it hands each -J option to the JVM
        File dx = AppClasses.write(new File(project, "bin/dx"), "#!/bin/sh\nopt=$1; shift\nexec " + java + " -Duser.home=" + project + " \"-${opt#-J}\" -cp "
                + AppClasses.dxStandIn(tmp.newFolder("dx")) + " com.android.dx.command.dexer.Main \"$@\"\n");
        assertTrue(dx.setExecutable(true));
        File out = new File(project, "out");

        ProcessBuilder ant = new ProcessBuilder(java, "-Duser.home=" + project, "-javaagent:" + jar, "-cp", classes.getPath(),
                "com.android.ant.DexExecTask", new File(project, "libs/ixnodor-mobile-distribute-1.0.jar").getPath(),
                dx + " " + out + " " + classes + " demo/Work.class demo/App.class", "true apk");
        ant.environment().put("ANT_OPTS", "-javaagent:\"" + jar + "\"");
        try {
            assertEquals(0, ant.directory(project).inheritIO().start().waitFor());
        } finally {
            server.stop(0);
        }

        assertTrue(AppClasses.calls(Files.readAllBytes(new File(out, "demo/Work.class").toPath()), "ThreadProcessor"));
        assertArrayEquals(AppClasses.bytes("demo.App"), Files.readAllBytes(new File(out, "demo/App.class").toPath()));
        assertEquals(2, uploads.size());
        for (String upload : uploads) {
            assertTrue(upload, upload.startsWith("/mobile/api/SDKAutoAddDictionary") && upload.contains("KEY2") && upload.contains("2.0"));
        }
        assertTrue(String.join("", uploads).contains("demo.App -> a.b:"));
        assertTrue(String.join("", uploads).contains("local/armeabi/libnative.so"));
    }
}
