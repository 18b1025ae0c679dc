package com.ixnodor.agent.plugin;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.ixnodor.agent.app.AppClasses;
import com.ixnodor.agent.plugin.dsl.IxnodorExtension;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.gradle.BuildListener;
import org.gradle.BuildResult;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.execution.TaskExecutionListener;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.internal.event.ListenerManager;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class IxnodorPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private final List<String> uploads = new ArrayList<>();

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private Project androidProject() throws Exception {
        Project project = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build();
        project.getPluginManager().apply("com.android.application");
        return project;
    }

    private ListenerManager listeners(Project project) {
        return ((ProjectInternal) project).getServices().get(ListenerManager.class);
    }

    @Test
    public void appliesToAnAndroidApplicationOnly() throws Exception {
        Project project = androidProject();
        project.getPluginManager().apply("ixnodor");
        List<String> transforms = new ArrayList<>();
        for (Transform t : project.getExtensions().getByType(AppExtension.class).getTransforms()) {
            transforms.add(t.getName());
        }
        assertTrue(transforms.toString(), transforms.contains("IxnodorPlugin"));

        Project plain = ProjectBuilder.builder().withProjectDir(tmp.newFolder("plain")).build();
        try {
            plain.getPluginManager().apply("ixnodor");
            fail();
        } catch (RuntimeException e) {
            Throwable t = e;
            while (t.getCause() != null) {
                t = t.getCause();
            }
            assertEquals("The Ixnodor Android Gradle Plugin can only be applied to Android application", t.getMessage());
        }
    }

    /** The plugin's classes come from a URLClassLoader of their own, as under Gradle. */
    private static ClassLoader pluginLoader() {
        URL classes = IxnodorExtension.class.getProtectionDomain().getCodeSource().getLocation();
        return new URLClassLoader(new URL[]{classes}, IxnodorPluginTest.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.startsWith("com.ixnodor.agent.") && !name.startsWith("com.ixnodor.agent.deps.")) {
                    Class<?> c = findLoadedClass(name);
                    try {
                        return c != null ? c : findClass(name);
                    } catch (ClassNotFoundException e) {
                        // test classes
                    }
                }
                return super.loadClass(name, resolve);
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object... answers) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < answers.length; i += 2) {
            map.put((String) answers[i], answers[i + 1]);
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object answer = map.get(method.getName());
            return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
        });
    }

    private static void copy(String className, File root) throws Exception {
        File f = new File(root, className.replace('.', '/') + ".class");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), AppClasses.bytes(className));
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void transformRewritesInputsAndIncrementallyOnlyTheChangedClass() throws Exception {
        Project project = androidProject();
        project.getPluginManager().apply(pluginLoader().loadClass("com.ixnodor.agent.plugin.transform.IxnodorModulePlugin"));
        Object ext = project.getExtensions().getByName("ixnodor");
        ext.getClass().getMethod("excludePackage", Action.class).invoke(ext, (Action<Object>) p -> {
            try {
                p.getClass().getMethod("filterPackage", ArrayList.class).invoke(p, new ArrayList<>(Arrays.asList("demo.App")));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        Transform transform = project.getExtensions().getByType(AppExtension.class).getTransforms().get(0);

        File classes = tmp.newFolder("classes");
        copy("demo.Work", classes);
        copy("demo.App", classes);
        File lib = tmp.newFile("lib.jar");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(lib.toPath()))) {
            zip.putNextEntry(new ZipEntry("demo/MainActivity.class"));
            zip.write(AppClasses.bytes("demo.MainActivity"));
        }
        File out = tmp.newFolder("out");
        File temp = tmp.newFolder("temp");
        TransformOutputProvider outputs = stub(TransformOutputProvider.class, "getContentLocation",
                (Function<Object[], Object>) a -> new File(out, a[3] == Format.JAR ? a[0] + ".jar" : (String) a[0]));
        Map<File, Status> changed = Collections.singletonMap(new File(classes, "demo/Work.class"), Status.CHANGED);
        for (boolean incremental : new boolean[]{false, true}) {
            DirectoryInput dir = stub(DirectoryInput.class, "getName", "classes", "getFile", classes,
                    "getContentTypes", Collections.emptySet(), "getScopes", Collections.emptySet(), "getChangedFiles", changed);
            JarInput jar = stub(JarInput.class, "getName", "lib.jar", "getFile", lib, "getContentTypes", Collections.emptySet(),
                    "getScopes", Collections.emptySet(), "getStatus", Status.NOTCHANGED);
            TransformInput input = stub(TransformInput.class, "getDirectoryInputs", Collections.singletonList(dir),
                    "getJarInputs", Collections.singletonList(jar));
            transform.transform(stub(TransformInvocation.class, "getContext",
                    stub(com.android.build.api.transform.Context.class, "getTemporaryDir", temp),
                    "getInputs", Collections.singletonList(input), "getOutputProvider", outputs, "isIncremental", incremental));

            File[] jars = out.listFiles((d, name) -> name.endsWith(".jar"));
            if (!incremental) {
                assertTrue(AppClasses.calls(read(new File(out, "classes/demo/Work.class")), "ThreadProcessor"));
                assertArrayEquals(AppClasses.bytes("demo.App"), read(new File(out, "classes/demo/App.class")));
                assertEquals(1, jars.length);
                try (JarFile j = new JarFile(jars[0]); InputStream in = j.getInputStream(j.getEntry("demo/MainActivity.class"))) {
                    assertTrue(AppClasses.calls(AppClasses.read(in), "EventProcessor"));
                }
                assertTrue(new File(temp, "transform.ser").isFile());
                for (File f : new File[]{new File(out, "classes/demo/Work.class"), new File(out, "classes/demo/App.class"), jars[0]}) {
                    assertTrue(f.delete());
                }
            } else {
                assertTrue(AppClasses.calls(read(new File(out, "classes/demo/Work.class")), "ThreadProcessor"));
                assertFalse(new File(out, "classes/demo/App.class").exists());
                assertEquals(0, jars.length);
            }
        }
    }

    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = AppClasses.read(in);
            }
            uploads.add(exchange.getRequestURI().getPath() + "\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + new String(body, StandardCharsets.ISO_8859_1));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String field(String name, String value) {
        return "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value;
    }

    @Test
    public void releaseBuildUploadsMappingAndNativeSymbols() throws Exception {
        String url = startServer();
        // the native libraries as AGP 3 and AGP 4 lay them out
        for (String layout : new String[] {"intermediates/transforms/mergeJniLibs/release/0", "intermediates/merged_native_libs/release/out"}) {
            uploads.clear();
            Project project = androidProject();
            project.getPluginManager().apply("ixnodor");
            project.getExtensions().getByType(IxnodorExtension.class).uploadSymbol(u -> {
                u.autoUpload(true);
                u.appKey("KEY1");
                u.uploadDomain(url);
                u.versionName("1.0");
            });
            File build = project.getBuildDir();
            AppClasses.write(new File(build, "outputs/mapping/release/mapping.txt"), "demo.Work -> a.a:");
            File lib = new File(build, layout + "/lib/arm64-v8a");
            AppClasses.write(new File(lib, "libIxnodorCrash.so"), "crash");
            AppClasses.write(new File(lib, "libnative.so"), "native");

            listeners(project).getBroadcaster(TaskExecutionListener.class).beforeExecute(project.task("packageRelease"));
            listeners(project).getBroadcaster(BuildListener.class).buildFinished(new BuildResult(project.getGradle(), null));

            assertEquals(2, uploads.size());
            for (String upload : uploads) {
                assertTrue(upload, upload.startsWith("/mobile/api/SDKAutoAddDictionary\nmultipart/form-data; boundary="));
                assertTrue(upload.contains(field("app_key", "KEY1")) && upload.contains(field("app_version", "1.0")));
            }
            String mapping = uploads.get(0).contains(field("crash_type", "1")) ? uploads.get(0) : uploads.get(1);
            String so = uploads.get(0) == mapping ? uploads.get(1) : uploads.get(0);
            assertTrue(mapping.contains("filename=\"mapping.txt\"") && mapping.contains("demo.Work -> a.a:"));
            assertTrue(so.contains(field("crash_type", "2")) && so.contains("filename=\"local.zip\""));
            assertTrue(so.contains("local/arm64-v8a/libnative.so") && !so.contains("libIxnodorCrash.so"));
        }
    }

    @Test
    public void failedBuildPrintsItsCauseChain() throws Exception {
        Project project = androidProject();
        project.getPluginManager().apply("ixnodor");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            listeners(project).getBroadcaster(BuildListener.class).buildFinished(new BuildResult(project.getGradle(),
                    new RuntimeException("outer", new IllegalStateException("inner"))));
        } finally {
            System.setOut(stdout);
        }
        String text = printed.toString();
        int outer = text.indexOf("[IXNODOR] java.lang.RuntimeException: outer");
        assertTrue(text, outer >= 0 && text.indexOf("[IXNODOR] java.lang.IllegalStateException: inner") > outer);
    }
}
