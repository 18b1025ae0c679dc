package com.ixnodor.agent.dist;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import com.ixnodor.agent.spy.IxnodorSpy;

/**
 * Runs a main class of the tests in a child JVM with a private copy of the agent home.
 * <pre>
 * AgentRun run = new AgentRun(MyMain.class, "arg")   // copies ${agent.home} to a fresh temp folder: run.home
 *     .jvm("-Dkey=value")                            // JVM options, before the main class
 *     .env("NAME", "value")                          // environment of the child
 *     .conf("key=value")                             // a line appended to home/conf/agent.properties
 *     .nativeAgent()                                 // adds -agentpath:home/lib/libnativeAgent.so
 *     .noJavaAgent();                                // leaves out -javaagent (attach tests)
 * run.run(60);           // starts, waits up to 60 s (kills on timeout), returns the exit code
 * run.start();           // or: starts and returns at once; then run.await("line", 30), run.process.pid()
 * run.output()           // stdout and stderr merged, so far
 * run.nativeLog()        // lines of home/native.log, which IXNODOR_NATIVE_LOG always names
 * </pre>
 * The child runs {@code java -javaagent:home/apmAgent.jar=home -cp <test class path> main args}
 * with the JVM that runs the tests. In the child, {@link #traceRecords()} collects the trace records.
 */
public class AgentRun {

    public final Path home;
    public final File nativeLogFile;
    public Process process;

    private final String main;
    private final List<String> args = new ArrayList<>();
    private final List<String> jvm = new ArrayList<>();
    private final Map<String, String> env = new HashMap<>();
    private final StringBuffer output = new StringBuffer();
    private boolean javaAgent = true;
    private Thread reader;

    public AgentRun(Class<?> main, String... args) throws IOException {
        this.main = main.getName();
        Collections.addAll(this.args, args);
        Path source = new File(System.getProperty("agent.home")).toPath();
        home = Files.createTempDirectory("agent-home");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = home.resolve(source.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
        nativeLogFile = home.resolve("native.log").toFile();
        env.put("IXNODOR_NATIVE_LOG", nativeLogFile.getPath());
    }

    public AgentRun jvm(String... options) {
        Collections.addAll(jvm, options);
        return this;
    }

    public AgentRun env(String name, String value) {
        env.put(name, value);
        return this;
    }

    public AgentRun conf(String line) throws IOException {
        Files.write(home.resolve("conf/agent.properties"), ("\n" + line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return this;
    }

    public AgentRun nativeAgent() {
        jvm.add("-agentpath:" + home.resolve("lib/libnativeAgent.so"));
        return this;
    }

    public AgentRun noJavaAgent() {
        javaAgent = false;
        return this;
    }

    public Process start() throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.addAll(jvm);
        if (javaAgent) {
            cmd.add("-javaagent:" + home.resolve("apmAgent.jar") + "=" + home);
        }
        Collections.addAll(cmd, "-cp", System.getProperty("java.class.path"), main);
        cmd.addAll(args);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().putAll(env);
        process = pb.start();
        reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    output.append(line).append('\n');
                }
            } catch (IOException e) {
                // the child ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        return process;
    }

    /** Starts the child, waits for its end and returns its exit code; a child still running after the wait is killed and gives -1. */
    public int run(int seconds) throws Exception {
        start();
        return waitFor(seconds);
    }

    /** Waits for the child's end and returns its exit code; kills it and gives -1 after the wait. */
    public int waitFor(int seconds) throws Exception {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            process.destroyForcibly().waitFor();
            reader.join(5000);
            return -1;
        }
        reader.join(5000);
        return process.exitValue();
    }

    /** Waits until a line of the output contains the text; false after the wait or when the child ends without it. */
    public boolean await(String text, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (output.indexOf(text) >= 0) {
                return true;
            }
            if (!process.isAlive()) {
                reader.join(5000);
                return output.indexOf(text) >= 0;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public String output() {
        return output.toString();
    }

    public List<String> nativeLog() throws IOException {
        return nativeLogFile.exists() ? Files.readAllLines(nativeLogFile.toPath(), StandardCharsets.UTF_8)
                : new ArrayList<String>();
    }

    /**
     * In the child under the agent: the licence keeps the agent's own trace output fused, so this starts
     * behind it, handing the core's tracer an output whose stream keeps each finished trace record (a JSON line).
     */
    public static ByteArrayOutputStream traceRecords() throws Exception {
        ByteArrayOutputStream traces = new ByteArrayOutputStream();
        ClassLoader core = IxnodorSpy.ixnodorSpy.getClass().getClassLoader();
        Class<?> output = core.loadClass("com.ixnodor.agent.common.tracedata.TraceOutput");
        Object agent = core.loadClass("com.ixnodor.agent.core.AgentInstance").getMethod("getAgentInstance").invoke(null);
        Object tracer = agent.getClass().getMethod("getTracerLib").invoke(agent);
        tracer.getClass().getMethod("output", output)
                .invoke(tracer, Proxy.newProxyInstance(core, new Class<?>[] {output}, (proxy, m, a) -> traces));
        return traces;
    }
}
