/*
 * Turns a tracker group and the extension into the file and jar transformers and removal listeners
 * that the artifact transformer asks for. Every class, whether loose or inside a jar, passes
 * through transformContent. That method reads the bytes, runs ClassRewriter.rewriteBytes with a
 * shared class loader, the extension and a verifier from the tracker, and writes the result. The
 * removal listeners forward to the tracker, so it drops either one class or a whole group.
 */
package com.ixnodor.agent.plugin.transformation;

import com.ixnodor.agent.app.ClassRewriter;
import com.ixnodor.agent.app.InjectManager;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.plugin.dsl.IxnodorExtension;
import com.ixnodor.agent.plugin.exception.InstrumentationException;
import com.ixnodor.agent.plugin.exception.InvalidIncrementalStateException;
import com.ixnodor.agent.plugin.tools.IncrementalStateTrackerGroup;
import com.ixnodor.agent.plugin.transform.FileTransformer;
import com.ixnodor.agent.plugin.transform.JarTransformer;
import com.ixnodor.agent.plugin.util.ClassNameUtil;
import java.util.function.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class InstrumentedBuild {

    private IncrementalStateTrackerGroup tracker;
    private IxnodorExtension ixnodorExtension;
    /**
     * Static, so the first instance captures the loader once and every later instance reuses it.
     */
    private static URLClassLoader ucl = null;

    public InstrumentedBuild(IncrementalStateTrackerGroup tracker, IxnodorExtension extension) {
        this.tracker = tracker;
        this.ixnodorExtension = extension;

        // The loader of InjectManager must be a URLClassLoader; any other loader type throws
        // ClassCastException in this constructor.
        if (null == ucl) {
            ucl = (URLClassLoader) InjectManager.class.getClassLoader();
        }
    }

    /**
     * Copies to end of stream in chunks of up to 4096 bytes; neither stream is closed here.
     */
    public static void copyInputStream(InputStream inputStream, OutputStream outputStream) throws IOException
    {
        final byte[] buffer = new byte[4096];
        int length;
        while ((length = inputStream.read(buffer, 0, buffer.length)) != -1)
            outputStream.write(buffer, 0, length);
    }

    private static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copyInputStream(inputStream, outputStream);
        return outputStream.toByteArray();
    }

    /**
     * Each class name passed in is removed from the tracker group named by the directory input.
     */
    public Consumer<String> getFileRemovedListener(final String name) {
        return new Consumer<String>() {
            @Override
            public void accept(String arg) {
                tracker.removeClass(name, arg);
            }
        };
    }

    /**
     * The verifier is fetched from the tracker on every transformFile call, not once when the
     * transformer is created.
     */
    public FileTransformer getFileTransformer(final String name, final boolean changed) {
        return new FileTransformer() {
            @Override
            public void transformFile(Path file, Path outputFile, String classFile)
                    throws IOException, InvalidIncrementalStateException {
                InstrumentedBuild.this.transformFile(file, outputFile, classFile, tracker.getVerifier(name, changed));}
        };
    }

    /**
     * The whole file is read into memory, and the output is created or replaced only after
     * rewriting succeeds, so a failed class leaves no partial output file.
     */
    private void transformFile(final Path file, final Path outputFile, String classFile, IncrementalStateVerifier verifier) throws InvalidIncrementalStateException  {
        transformContent(new BytesReader() {
            public byte[] read() throws IOException {
                return Files.readAllBytes(file);
            }

        }, new BytesWriter() {
            public void write(byte[] bytes) throws IOException {
                Files.write(outputFile, bytes);
            }
        }, classFile, verifier);
    }

    /**
     * The writer runs only after rewriting succeeds. An InvalidIncrementalStateException is passed on
     * as is; any other failure, including read or write IOExceptions, comes out as an
     * InstrumentationException.
     */
    private void transformContent(BytesReader reader, BytesWriter writer, String className, IncrementalStateVerifier verifier) throws InvalidIncrementalStateException {
        try {
            byte[] result = ClassRewriter.rewriteBytes(ucl,
                    className,
                    reader.read(),
                    ixnodorExtension,
                    verifier
            );
            writer.write(result);
        } catch (UnsupportedClassVersionError ucve) {
            throw new InstrumentationException("Unable to instrument class " + className + " because it was compiled with a higher Java version than the one used for this build.", ucve);
        } catch (InvalidIncrementalStateException invalidState) {
            // Caught before the general Throwable handler, so this exception reaches callers
            // unwrapped.
            throw invalidState;
        } catch (Throwable throwable) {
            throw new InstrumentationException("Unable to instrument class " + className +". Please open a support ticket", throwable);
        }
    }

    /**
     * The jar path argument is ignored; the entire tracker group for the jar name is dropped.
     */
    public Consumer<Path> getJarRemovedListener(final String name) {
        return new Consumer<Path>() {
            @Override
            public void accept(Path jarName) {
                tracker.removeGroup(name);
            }
        };
    }

    /**
     * Like getFileTransformer, but the verifier comes from getJarVerifier and is fetched once per
     * jar, then shared by all of its entries.
     */
    public JarTransformer getJarTransformer(final String name, final boolean changed) {
        return new JarTransformer() {
            @Override
            public void transformJar(Path inputJar, Path outputJar) throws IOException, InvalidIncrementalStateException {
                InstrumentedBuild.this.transformJar(inputJar, outputJar, tracker.getJarVerifier(name, changed));
            }
        };
    }

    /**
     * The output jar is rebuilt from scratch and holds only rewritten class entries. Directories,
     * resources and classes under META-INF/versions/ are not copied, and a failure on any entry
     * aborts the whole jar.
     */
    private void transformJar(Path inputJar, Path outputJar, IncrementalStateVerifier verifier) throws IOException, InvalidIncrementalStateException {
        try (FileOutputStream fos = new FileOutputStream(outputJar.toFile())) {
            try (ZipOutputStream jos = new ZipOutputStream(fos)) {
                try (ZipFile jar = new ZipFile(inputJar.toFile())) {
                    Enumeration<? extends ZipEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        if (entry == null) {
                            continue;
                        }
                        if (entry.isDirectory()) {
                            CLog.i("Ignore directory %s", true, new String[]{entry.getName()});
                        } else if (!entry.getName().endsWith(".class")) {
                            CLog.i("Ignore non class file %s", true, new String[]{entry.getName()});
                        } else if (entry.getName().startsWith("META-INF/versions/")) {
                            CLog.i("Ignore non Java 8 class %s", true, new String[]{entry.getName()});
                        } else {
                            // The entry keeps its original name, so the class keeps its path
                            // inside the output jar; closeEntry runs only after the rewritten
                            // bytes are written.
                            jos.putNextEntry(new JarEntry(entry.getName()));
                            try (InputStream is = jar.getInputStream(entry)) {
                                transformContent(new BytesReader() {
                                    @Override
                                    public byte[] read() throws IOException {
                                        // Reads the entry fully into memory; the stream is closed
                                        // by the surrounding try only after transformContent
                                        // returns.
                                        return toByteArray(is);
                                    }
                                }, new BytesWriter() {
                                    @Override
                                    public void write(byte[] bytes) throws IOException {
                                        jos.write(bytes);
                                    }
                                }, ClassNameUtil.convertFileNameToClassName(entry.getName()), verifier);

                            }
                            jos.closeEntry();
                        }
                    }
                }
            }
        }
    }

    /**
     * Callbacks that let transformContent treat file paths and jar entries the same way.
     */
    interface BytesReader {
        byte[] read() throws IOException;
    }

    interface BytesWriter {
        void write(byte[] bytes) throws IOException;
    }

}
