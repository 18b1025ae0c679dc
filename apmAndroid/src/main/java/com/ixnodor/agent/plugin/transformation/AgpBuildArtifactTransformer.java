/*
 * Runs an Android Gradle Plugin transform. For each transform input, directory contents are
 * grouped by status and jars are handled by their own status, while the actual rewriting goes to
 * FileTransformer and JarTransformer objects obtained from InstrumentedBuild. Output locations
 * come from the TransformOutputProvider, and Utils.checkCleanCache is called on each input and
 * destination pair before anything is written. In a full build every file and every non-removed
 * jar is treated as ADDED. In an incremental build the statuses reported by the build decide
 * whether an output is left alone, deleted with a removal listener notified, or rewritten; the
 * changed flag passed to InstrumentedBuild selects the verifier used.
 */
package com.ixnodor.agent.plugin.transformation;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.plugin.dsl.IxnodorExtension;
import com.ixnodor.agent.plugin.exception.InvalidIncrementalStateException;
import com.ixnodor.agent.plugin.tools.BuildArtifactTransformer;
import com.ixnodor.agent.plugin.transform.FileTransformer;
import com.ixnodor.agent.plugin.util.ClassNameUtil;
import java.util.function.Consumer;
import com.ixnodor.agent.plugin.util.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

public class AgpBuildArtifactTransformer implements BuildArtifactTransformer<TransformInvocation> {

    /**
     * Source of per-input transformers and removal listeners; the directory or stripped jar name
     * is always the key passed to it.
     */
    private final InstrumentedBuild buildHandler;
    /**
     * When false, the statuses reported by the build are ignored: handleDirectories collects every
     * regular file as ADDED, and jars are forced to ADDED unless marked REMOVED.
     */
    private final boolean isIncremental;
    /**
     * Handed to Utils.checkCleanCache for every directory and jar input.
     */
    private IxnodorExtension ixnodorExtension;

    public AgpBuildArtifactTransformer(InstrumentedBuild buildHandler, boolean isIncremental, IxnodorExtension extension) {
        this.buildHandler = buildHandler;
        this.isIncremental = isIncremental;
        ixnodorExtension = extension;
    }

    @Override
    public void handleTransformation(TransformInvocation transformInvocation) throws InvalidIncrementalStateException, IOException {
        TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();
        for (TransformInput input : transformInvocation.getInputs()) {
            for (DirectoryInput dirInput : input.getDirectoryInputs()) {
                handleDirectoryInput(dirInput, outputProvider);
            }
            for (JarInput jarInput : input.getJarInputs()) {
                handleJarInput(jarInput, outputProvider);
            }
        }
    }

    private void handleDirectoryInput(DirectoryInput dirInput, TransformOutputProvider outputProvider) throws IOException, InvalidIncrementalStateException {
        String name = dirInput.getName();
        File dest = outputProvider.getContentLocation(dirInput.getName(), dirInput.getContentTypes(), dirInput.getScopes(), Format.DIRECTORY);
        Path rootFile = dirInput.getFile().toPath();

        // Runs before statuses are gathered, so the cache check happens before any output file is
        // deleted or written.
        Utils.checkCleanCache(dirInput.getFile(), dest, "IxnodorPlugin","[IXNODOR] JAR ", ixnodorExtension);
        // Absolute output root; every input path is mapped into it by relativizing against the
        // input root, e.g. root /in with file /in/a/B.class gives <output>/a/B.class.
        Path output = dest.toPath().toAbsolutePath();

        Map<Status, Set<Path>> changedFiles = handleDirectories(dirInput);

        // A set for this key exists only in incremental runs; in a full build get returns null and
        // the loop is skipped.
        Set<Path> skippedFiles = changedFiles.get(Status.NOTCHANGED);
        if (skippedFiles != null) {
            for (Path file : skippedFiles) {
                CLog.i("Skip file/directory %s", true, new String[]{file.toString()});
            }
        }

        Set<Path> removedFiles = changedFiles.get(Status.REMOVED);
        if (removedFiles != null) {
            Consumer<String> listener = buildHandler.getFileRemovedListener(name);

            // Copied into a list because the set has no order, and reverse sorting needs one.
            List<Path> sortedList = new ArrayList<>(removedFiles);
            // Reverse path order puts entries inside a directory before the directory itself.
            sortedList.sort(Collections.reverseOrder());

            for (Path file : sortedList) {
                Path relativeFile = rootFile.relativize(file);
                Path outputFile = output.resolve(relativeFile);
                // The check uses the output path, because the input file has already been removed.
                // deleteIfExists succeeds on a directory only once it is empty, which the reverse
                // ordering ensures when its contents were also reported REMOVED.
                if (Files.isDirectory(outputFile)) {
                    CLog.i("Remove directory %s", true, new String[]{outputFile.toString()});
                    Files.deleteIfExists(outputFile);
                } else {
                    CLog.i("Remove file %s", true, new String[]{outputFile.toString()});
                    Files.deleteIfExists(outputFile);
                    // Only plain files are reported, as a class name built from the path relative
                    // to the input root; deleted directories trigger no callback.
                    if (listener != null) {
                        listener.accept(ClassNameUtil.convertFileNameToClassName(relativeFile.toString()));
                    }
                }
            }
        }

        // handle transformation when state == Status.CHANGED
        handleFileTransformation(changedFiles.get(Status.CHANGED), rootFile, output, buildHandler.getFileTransformer(name, true), Status.CHANGED);
        // handle transformation when state == Status.ADDED
        handleFileTransformation(changedFiles.get(Status.ADDED), rootFile, output, buildHandler.getFileTransformer(name, false), Status.ADDED);
    }

    /**
     * 获取当前文件夹下所有状态的 file 信息
     */
    private Map<Status, Set<Path>> handleDirectories(DirectoryInput dirInput) throws IOException {
        // Incremental case: the build's changed-file map is split into one set per status, and all
        // four keys are always present in the result, possibly with empty sets.
        if (isIncremental) {
            Map<File, Status> changedFiles = dirInput.getChangedFiles();
            Set<Path> NOTCHANGED = new HashSet<>();
            Set<Path> ADDED = new HashSet<>();
            Set<Path> CHANGED = new HashSet<>();
            Set<Path> REMOVED = new HashSet<>();
            Map<Status, Set<Path>> statusSetHashMap = new HashMap<>();
            // Each file goes into exactly one set, since a Status value matches at most one of the
            // four checks; any other status is logged but not collected.
            for (Map.Entry<File,Status> e : changedFiles.entrySet()) {
                Status mapValue = e.getValue();
                File mapKey = e.getKey();
                Path path = mapKey.toPath();
                if(mapValue == Status.NOTCHANGED){
                    NOTCHANGED.add(path);
                }
                if(mapValue == Status.ADDED){
                    ADDED.add(path);
                }
                if(mapValue == Status.CHANGED){
                    CHANGED.add(path);
                }
                if(mapValue == Status.REMOVED){
                    REMOVED.add(path);
                }
                CLog.i("incremental file [%s], status [%s]", true, new String[]{path.toString(), mapValue.name()});
            }
            statusSetHashMap.put(Status.NOTCHANGED,NOTCHANGED);
            statusSetHashMap.put(Status.ADDED,ADDED);
            statusSetHashMap.put(Status.CHANGED,CHANGED);
            statusSetHashMap.put(Status.REMOVED,REMOVED);
            return statusSetHashMap;
        } else {
            // Full build: every regular file under the input root counts as ADDED. On any failure
            // the error is logged and rethrown as an IOException, so the transform fails.
            try {
                Map<Status,Set<Path>> changes = new HashMap<>();
                final Set<Path> paths = new HashSet<>();
                Files.walkFileTree(dirInput.getFile().toPath(), new SimpleFileVisitor<Path>() {

                    @Override
                    public FileVisitResult visitFile(Path path, BasicFileAttributes basicFileAttributes) throws IOException {
                        // Keeps directories out of the ADDED set, so only regular file paths reach
                        // handleFileTransformation.
                        if (!basicFileAttributes.isDirectory()) {
                            paths.add(path);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path path, IOException e) throws IOException {
                        // The default implementation rethrows the IOException, which ends the walk
                        // and lands in the catch below.
                        return super.visitFileFailed(path, e);
                    }
                });
                // Only the ADDED key is set, so callers get null for NOTCHANGED, CHANGED and
                // REMOVED in a full build.
                changes.put(Status.ADDED, paths);
                return changes;
            }catch (Throwable throwable){
                CLog.i("fail: ", throwable, new String[0]);
                throw new IOException(throwable);
            }
        }
    }

    private void handleJarInput(JarInput jarInput, TransformOutputProvider outputProvider) throws IOException, InvalidIncrementalStateException {
        // output name combines the jar name with the md5 of the input path
        String jarName = jarInput.getName();
        String md5Name = DigestUtils.md5Hex(jarInput.getFile().getAbsolutePath());
        // Stripping the suffix makes "lib.jar" contribute "lib", to which the 32-character MD5 hex
        // is appended, so same-named jars from different paths get different outputs. The stripped
        // name is also the key for the removal listener and the jar transformer below.
        if (jarName.endsWith(".jar")) {
            jarName = jarName.substring(0, jarName.length() - 4);
        }
        File dest = outputProvider.getContentLocation(
                jarName + md5Name,
                jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR);
        Utils.checkCleanCache(jarInput.getFile(), dest, "IxnodorPlugin", "[IXNODOR] JAR ", ixnodorExtension);

        Path jarFile = jarInput.getFile().toPath();
        Path output = dest.toPath().toAbsolutePath();

        Status status = jarInput.getStatus();
        if (!isIncremental && status != Status.REMOVED) { // force ADDED if we can't do incremental
            status = Status.ADDED;
        }

        // NOTCHANGED leaves whatever output already exists untouched.
        switch (status) {
            case NOTCHANGED:
                CLog.i("Skip jar %s", true, new String[]{jarFile.toString()});
                break;
            case REMOVED:
                CLog.i("Remove jar %s", true, new String[]{output.toString()});
                // The output jar is deleted first, then the removal listener receives the input
                // jar path.
                Files.deleteIfExists(output);
                Consumer<Path> listener = buildHandler.getJarRemovedListener(jarName);
                if (listener != null) {
                    listener.accept(jarFile);
                }
                break;
            case ADDED:
            case CHANGED:
                if (status == Status.ADDED) {
                    CLog.i("add jar %s to %s", true, new String[]{jarFile.toString(), output.toString()});
                    // Only the ADDED branch creates parent directories; a CHANGED jar is written
                    // to its location as is.
                    Files.createDirectories(output.getParent());
                } else {
                    CLog.i("store change jar %s to %s", true, new String[]{jarFile.toString(), output.toString()});
                }
                // Passing true for CHANGED selects the tracker's verifier for changed inputs; the
                // transformer writes the full output jar from the input.
                buildHandler.getJarTransformer(jarName, status == Status.CHANGED).transformJar(jarFile, output);
                break;
        }
    }

    /**
     * Rewrites each class file of one status into the same relative path under dest. A null set (a
     * status absent in a full build) is a no-op, while directories and files not ending in
     * ".class" are logged and skipped.
     */
    private void handleFileTransformation(Set<Path> files, Path source, Path dest, FileTransformer handler, Status status) throws InvalidIncrementalStateException, IOException {
        if (files == null) {
            return;
        }
        for (Path file : files) {
            if (Files.isDirectory(file)) {
                CLog.i("Ignore directory %s with status = %s", true, new String[]{file.toString(), status.name()});
            } else if (!file.toString().endsWith(".class")) {
                CLog.i("Ignore non class file %s", true, new String[]{file.toString()});
            } else {
                Path relativeFile = source.relativize(file);
                Path outputFile = dest.resolve(relativeFile);

                // CHANGED files skip directory creation and are written where their earlier output
                // already sits.
                if (status == Status.ADDED) {
                    // ensure parent exist
                    Files.createDirectories(outputFile.getParent());
                }

                // The class name uses the same relative-path conversion as the removal listener,
                // so adding and removing refer to a class by the same name.
                handler.transformFile(file, outputFile, ClassNameUtil.convertFileNameToClassName(relativeFile.toString()));
            }
        }
    }
}
