/*
 * Gradle plugin for a module that sets up the Ixnodor extension and applies the Ixnodor plugin. It
 * first refuses to run alongside the "ixnodor" plugin. It then registers the extension through
 * IxnodorPlugin using the injected Instantiator. Last, it calls project.apply with an action that
 * hands the configuration to IxnodorPlugin.applyPlugin, so the extension always exists before that
 * action runs.
 */
package com.ixnodor.agent.plugin.transform;

import com.ixnodor.agent.plugin.IxnodorPlugin;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.internal.reflect.Instantiator;
import org.jetbrains.annotations.NotNull;

public class IxnodorModulePlugin implements Plugin<Project> {

    private Instantiator instantiator = null;

    /**
     * Gradle supplies the Instantiator through injection; it is kept only to pass to
     * IxnodorPlugin.createExtension in apply.
     */
    @Inject
    public IxnodorModulePlugin(Instantiator instantiator) {
        this.instantiator = instantiator;
    }

    @Override
    public void apply(@NotNull Project project) {
        // Applying this plugin to a module that already has the "ixnodor" plugin fails the build
        // before any extension or plugin is set up.
        boolean ixnodorPlugin = project.getPlugins().hasPlugin("ixnodor");
        if (ixnodorPlugin) {
            throw new GradleException("It is not possible to use Ixnodor plugins for the same module.");
        }
        IxnodorPlugin.createExtension(project, instantiator);
        // The anonymous Action only forwards the ObjectConfigurationAction, so which plugin gets
        // applied is decided entirely by IxnodorPlugin.applyPlugin.
        project.apply(new Action<ObjectConfigurationAction>() {
            @Override
            public void execute(ObjectConfigurationAction objectConfigurationAction) {
                IxnodorPlugin.applyPlugin(objectConfigurationAction);
            }
        });
    }
}
