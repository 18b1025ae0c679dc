/*
 * Reports how the build ended. On success it prints a short note; on failure it prints the
 * failure, its stack frames and then each cause in turn, with every line tagged with the shared
 * prefix. All other callbacks do nothing.
 */
package com.ixnodor.agent.plugin;

import org.gradle.BuildListener;
import org.gradle.BuildResult;
import org.gradle.api.Task;
import org.gradle.api.execution.TaskExecutionListener;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.tasks.TaskState;

public class ExceptionListener implements TaskExecutionListener, BuildListener{

    private static final String TAG = "[IXNODOR] ";

    @Override
    public void beforeExecute(Task task) {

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
        if(result.getFailure() == null){
            System.out.println(TAG+"Failure is null.");
        }else {
            printException(result.getFailure());
        }
    }

    @Override
    public void buildStarted(Gradle gradle) {

    }

    /**
     * Recurses through getCause, so a wrapped failure prints the outer exception first and the
     * root cause last.
     */
    private void printException(Throwable e){
        System.out.println(TAG + e.toString());
        StackTraceElement[] stes = e.getStackTrace();
        for (StackTraceElement ste : stes) {
            System.out.println(TAG + ste.toString());
        }
        Throwable t = e.getCause();
        if (t != null) printException(t);
    }
}
