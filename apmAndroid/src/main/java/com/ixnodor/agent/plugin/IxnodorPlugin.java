/*
 * Gradle plugin entry point that accepts only Android application modules. It finds the ixnodor
 * extension, registers the bytecode transform with the Android extension, and adds two build
 * listeners: one uploads symbol table files when the build ends, the other prints build failures.
 * Static helpers create the DSL extension and build the agent's Maven coordinate from its SDK
 * version.
 */
package com.ixnodor.agent.plugin;

import com.android.build.gradle.AppExtension;
import com.ixnodor.agent.app.log.CLog;
import com.ixnodor.agent.plugin.dsl.IxnodorExtension;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.internal.reflect.Instantiator;

public class IxnodorPlugin implements Plugin<Project> {

    private static final String TAG = "[IXNODOR] ";

    public IxnodorPlugin() {

    }

    public static void applyPlugin(ObjectConfigurationAction objectConfigurationAction) {
        objectConfigurationAction.plugin(IxnodorPlugin.class);
    }

    public static IxnodorExtension createExtension(Project project, Instantiator instantiator) {
        // Registers the `ixnodor { }` DSL block; the project is passed as the extension's
        // constructor argument.
        return project.getExtensions().create("ixnodor", IxnodorExtension.class, new Object[]{project});
    }

    public static String agentDependency(IxnodorExtension extension) {
        // Example: an SDK version of 1.0 gives
        // com.ixnodor.mobile.android.distribute:ixnodor-mobile-distribute:1.0.
        return "com.ixnodor.mobile.android.distribute:ixnodor-mobile-distribute:" + extension.getSdkVersion();
    }

    /**
     * The root project's extension wins over the module's own. The result is null when neither
     * registered one, and apply passes the result on as is.
     */
    public static IxnodorExtension determineExtension(Project project) {//root project 优先
        Project rootProject = project.getRootProject();
        IxnodorExtension extension = rootProject.getExtensions().findByType(IxnodorExtension.class);
        if (extension == null) {
            extension = project.getExtensions().findByType(IxnodorExtension.class);
        }

        return extension;
    }

    @Override
    public void apply(Project project) {
        IxnodorExtension extension = determineExtension(project);


        // A non-application module fails the build through the GradleException; an application
        // module has the Android extension the transform is registered with.
        boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");
        if (!isApplicationModule) {
            throw new GradleException("The Ixnodor Android Gradle Plugin can only be applied to Android application");
        } else {
            AppExtension androidExt = project.getExtensions().getByType(AppExtension.class);
            androidExt.registerTransform(new IxnodorTransform(project,extension));
            CLog.p("this is an application module");
            try {
                // Only listener creation and registration are guarded here; a failure while
                // registering the transform above still propagates and fails the build.
                SymtabFileListener eListener = new SymtabFileListener(project,extension);
                project.getGradle().addListener(eListener);
                project.getGradle().addListener(new ExceptionListener());
            }catch(Exception e){
                CLog.p("upload Symbol Table file error: ", e);
            }

        }


    }



}
