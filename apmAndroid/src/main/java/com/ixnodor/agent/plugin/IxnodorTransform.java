/*
 * Android build transform that instruments the compiled classes of the app and its dependencies.
 * Each run prepares a temporary directory for the serialized incremental state and configures the
 * shared logger from the extension. It then hands the invocation to the artifact transformer
 * together with a state tracker, and stores the tracker afterwards. If an incremental run finds
 * its state invalid, the whole transformation is retried once as a full run. The same failure in a
 * full run becomes an InstrumentationException.
 */
package com.ixnodor.agent.plugin;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.ixnodor.agent.app.constant.PluginMode;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.plugin.dsl.IxnodorExtension;
import com.ixnodor.agent.plugin.exception.InstrumentationException;
import com.ixnodor.agent.plugin.exception.InvalidIncrementalStateException;
import com.ixnodor.agent.plugin.tools.IncrementalStateTrackerGroup;
import com.ixnodor.agent.plugin.transformation.AgpBuildArtifactTransformer;
import com.ixnodor.agent.plugin.transformation.InstrumentedBuild;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.gradle.api.Project;

class IxnodorTransform extends Transform {

    private static final String PLUGIN_NAME = "IxnodorPlugin";

    private final IxnodorExtension ixnodorExtension;
    private Project project;
    private Path serializationFile;

    IxnodorTransform(Project project, IxnodorExtension extension) {
        this.project = project;
        ixnodorExtension = extension;
    }


    @Override
    public void transform(TransformInvocation transformInvocation) throws TransformException, InterruptedException, IOException {
        super.transform(transformInvocation);

        boolean incremental = transformInvocation.isIncremental();
        Path tempDir = transformInvocation.getContext().getTemporaryDir().toPath();
        Files.createDirectories(tempDir);
        // The field is read by the two-argument transform below, so it must be set before that
        // call.
        serializationFile = tempDir.resolve("transform.ser");

        String txtIncremental = incremental ? "incremental" : "non-incremental";
        System.out.println("Start " + txtIncremental + " transformation");

        // Logger settings are applied before any instrumentation, so the transformer's log calls
        // reach this module's log files.
        setPluginLog(project,ixnodorExtension);

        try {
            transform(transformInvocation, incremental);
        } catch (InvalidIncrementalStateException e) {
            // A full run has no earlier incremental state to fall back from, so this error is not
            // retried.
            if (!incremental) {
                throw new InstrumentationException("Unexpected error obtained. Please open a support ticket", e);
            }
            System.out.println("Switch from incremental to non-incremental transformation");
            try {
                // The retry passes false, which makes the inner method delete all previous outputs
                // before transforming again.
                transform(transformInvocation, false);
            } catch (InvalidIncrementalStateException ex) {
                throw new InstrumentationException("Unexpected error obtained. Please open a support ticket", ex);
            }
        }

    }

    protected void transform(TransformInvocation transformData, boolean isIncremental
    ) throws InstrumentationException, IOException, InvalidIncrementalStateException {

        if (!isIncremental) {
            System.out.println("Delete all files for non-incremental build");
            // A full run starts from empty outputs, so classes left over from earlier runs don't
            // remain beside the new ones.
            transformData.getOutputProvider().deleteAll();
        }

        System.out.println("the serializationFile path: " + serializationFile);
        IncrementalStateTrackerGroup tracker =
                IncrementalStateTrackerGroup.create(serializationFile, isIncremental);

        new AgpBuildArtifactTransformer(new InstrumentedBuild(tracker, ixnodorExtension),
                isIncremental, ixnodorExtension).handleTransformation(transformData);

        // State is saved only after handleTransformation returns without throwing.
        tracker.store();
    }

    /**
     * Logs go to "<module dir>/ixnodor/logs", a sibling of the build directory.
     * `setNewFile(true)` deletes today's log file when its stream is first opened.
     */
    private static void setPluginLog(Project project, IxnodorExtension extension){
        CLog.setLogDebug(extension.isInjectDebug());
        CLog.setPluginMode(PluginMode.Gradle);
        CLog.setNewFile(true);
        String buildPath = project.getBuildDir().getAbsolutePath();
        // An empty build path hands null to CLog, which then logs straight into the OS home
        // directory.
        if(buildPath == null || buildPath.trim().equals("")) {
            CLog.setLogRootPath(null);
        }else{
            File file = new File(buildPath);
            File parentFile = file.getParentFile();

            File logfile = new File(parentFile,"ixnodor"+File.separator+"logs");
            if(!logfile.exists()){
                logfile.mkdirs();
            }
            CLog.setLogRootPath(logfile.getAbsolutePath());
        }

    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<QualifiedContent.Scope> getScopes() {
        // Full-project scope covers the app, its subprojects and external libraries, so
        // third-party classes pass through the transform too.
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    @Override
    public boolean isIncremental() {
        // Whether Gradle may request incremental runs is left to the extension; when it returns
        // false, every invocation arrives non-incremental.
        return ixnodorExtension.isIncremental();
    }


    @Override
    public String getName() {
        return PLUGIN_NAME;
    }

    @Override
    public Map<String, Object> getParameterInputs() {
        // A change in either value between builds makes the Android build run this transform
        // non-incrementally, so the outputs are regenerated for the new settings.
        Map<String, Object> map = new HashMap<>();
        map.put("sdkVersion", ixnodorExtension.getSdkVersion());
        map.put("isCleanProject",ixnodorExtension.isCleanProject());
        return map;
    }

}
