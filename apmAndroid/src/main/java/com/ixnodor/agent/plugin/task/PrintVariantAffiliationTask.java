/*
 * A Gradle task that prints the name of each application variant of its Android project. It first
 * checks that both the Ixnodor extension and the Android application extension are present.
 */
package com.ixnodor.agent.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.ixnodor.agent.plugin.IxnodorPlugin;
import com.ixnodor.agent.plugin.dsl.IxnodorExtension;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;

/**
 * Prints the name of each Android application variant. Fails the build when the Ixnodor
 * extension is absent.
 */
public class PrintVariantAffiliationTask extends DefaultTask {
  @TaskAction
  public void print() {
    IxnodorExtension extension = IxnodorPlugin.determineExtension(getProject());
    // The check runs before anything is printed, so a project without the extension fails the task
    // with no output.
    if (extension == null) {
      throw new GradleException("No Ixnodor extension found");
    }
    AppExtension androidExt =
        getProject().getExtensions().getByType(AppExtension.class);
    if (androidExt == null) {
      throw new GradleException("Could not find Android application extension");
    }

    for (ApplicationVariant applicationVariant : androidExt.getApplicationVariants()) {
      System.out.println("applicationVariant.name: "+applicationVariant.getName());
    }
  }
}
