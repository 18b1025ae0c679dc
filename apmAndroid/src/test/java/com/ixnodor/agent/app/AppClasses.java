package com.ixnodor.agent.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.tools.ToolProvider;

/**
 * Test helper: reads the test app classes and loads rewritten ones in a fresh class loader.
 */
public final class AppClasses {

    public static byte[] bytes(String className) throws IOException {
        try (InputStream in = AppClasses.class.getResourceAsStream("/" + className.replace('.', '/') + ".class")) {
            return read(in);
        }
    }

    /** All the bytes left in the stream. */
    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Writes the text (UTF-8) to f, making its folders. */
    public static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /**
     * Compiles the dx stand-in (kept as a resource: AGP brings the real dx class onto the test class
     * path, whose processClass the Ant-era hook does not fit) into dir and returns dir.
     */
    public static File dxStandIn(File dir) throws Exception {
        String source = new File(AppClasses.class.getResource("/dx/com/android/dx/command/dexer/Main.java").toURI()).getPath();
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", dir.getPath(), source) != 0) {
            throw new IllegalStateException("dx stand-in does not compile");
        }
        return dir;
    }

    /** True when the class file names the owner (in its constant pool). */
    public static boolean calls(byte[] classFile, String owner) {
        return new String(classFile, StandardCharsets.ISO_8859_1).contains(owner);
    }

    /** Defines the given classes itself (others come from the test class path) and initializes them, so the verifier checks them. */
    public static ClassLoader load(final Map<String, byte[]> classes) throws ClassNotFoundException {
        ClassLoader loader = new ClassLoader(AppClasses.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                byte[] b = classes.get(name);
                if (b == null) {
                    return super.loadClass(name, resolve);
                }
                Class<?> c = findLoadedClass(name);
                return c != null ? c : defineClass(name, b, 0, b.length);
            }
        };
        for (String name : classes.keySet()) {
            Class.forName(name, true, loader);
        }
        return loader;
    }
}
