/*
 * Uploads symbol table files once the build finishes. While tasks run, it notes whether a release
 * or a debug packaging task started. At build end, if automatic upload is enabled, it passes the
 * detected build type, version name, build directory and extension to the upload manager. Nothing
 * is uploaded when no packaging task ran.
 */
package com.ixnodor.agent.plugin;

import com.android.build.gradle.AppExtension;
import com.ixnodor.agent.app.UploadSymbolFileManager;
import com.ixnodor.agent.plugin.dsl.IxnodorExtension;

import org.gradle.BuildListener;
import org.gradle.BuildResult;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.execution.TaskExecutionListener;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.tasks.TaskState;

public class SymtabFileListener implements TaskExecutionListener, BuildListener {

    private static final String TAG = "[IXNODOR] ";

    private Project project;
    private IxnodorExtension ixnodorExtension;

    /**
     * Set in beforeExecute and read in runTask; nothing here resets them, so they reflect every
     * packaging task started since the listener was created.
     */
    private boolean isDebug = false;
    private boolean isRelease = false;

    public SymtabFileListener(Project project, IxnodorExtension extension) {
        this.project = project;
        ixnodorExtension = extension;
    }

    @Override
    public void beforeExecute(Task task) {
        // Variant tasks match by prefix and suffix, so packageProdRelease sets isRelease and
        // packageProdDebug sets isDebug. The flag is set before the task runs, so a task that
        // later fails still counts.
        if (task.getName().equals("packageRelease")
                || task.getName().startsWith("package") && task.getName().endsWith("Release")) {
            isRelease = true;
        } else if (task.getName().equals("packageDebug")
                || task.getName().startsWith("package") && task.getName().endsWith("Debug")) {
            isDebug = true;
        }

    }

    @Override
    public void afterExecute(Task task, TaskState taskState) {

    }

    @Override
    public void settingsEvaluated(Settings settings) {

    }

    @Override
    public void projectsLoaded(Gradle gradle) {

    }

    @Override
    public void projectsEvaluated(Gradle gradle) {

    }

    @Override
    public void buildFinished(BuildResult result) {
        // Runs for failed builds as well, since the build result is not checked.
        if (ixnodorExtension.getUploadSymbol().isAutoUpload()) {
            System.out.println(TAG + "Open auto upload Symbol Table file.");
        } else {
            System.out.println(TAG + "Close auto upload Symbol Table file.");
            return;
        }
        runTask();
    }

    @Override
    public void buildStarted(Gradle gradle) {

    }

    private void runTask() {
        String typeName = "";
        // When both kinds of packaging ran, release takes precedence for the type name.
        if (isRelease) {
            typeName = "release";
        } else if (isDebug) {
            typeName = "debug";
        }

        final String appKey = ixnodorExtension.getUploadSymbol().getAppKey();
        if (isDebug || isRelease) {
            AppExtension android = (AppExtension) project.getProperties().get("android");
            System.out.println(TAG + "Run upload task in application module.");
            System.out.println(TAG + "Initialize local environment information.");
            System.out.println(TAG + "Pack Mode : " + typeName);
            System.out.println(TAG + "App Key : " + appKey);
            final String appVersion = ixnodorExtension.getUploadSymbol().getVersionName();
            System.out.println(TAG + "App Version : " + appVersion);
            final String buildPath = project.getBuildDir().getAbsolutePath();
            System.out.println(TAG + "App Build Path : " + buildPath);
            // The manager receives the build directory rather than the module directory, plus the
            // whole extension for its remaining settings.
            UploadSymbolFileManager.executeUploadTask(typeName, appVersion, buildPath, ixnodorExtension);
        }

    }

}
