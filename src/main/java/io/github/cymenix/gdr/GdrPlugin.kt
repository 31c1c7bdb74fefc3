/*
 * Registers Gradle reporting tasks when the plugin is applied: one task-dependency report per
 * project, and one project-dependency report per Android variant. The variant reports are
 * registered only once the Android application or library plugin is applied, whether that happens
 * before or after this plugin. Each report writes under its own folder in the build directory.
 */
package io.github.cymenix.gdr

import com.android.build.gradle.AppExtension
import com.android.build.gradle.LibraryExtension
import com.android.build.gradle.api.BaseVariant
import io.github.cymenix.gdr.ext.getTaskName
import io.github.cymenix.gdr.task.ReportProjectDependencies
import io.github.cymenix.gdr.task.ReportTaskDependencies
import org.gradle.api.Plugin
import org.gradle.api.Project

class GdrPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        project.tasks.register("reportTaskDeps", ReportTaskDependencies::class.java) {
            it.outputDir = project.buildDir.resolve("reports/gdr/task")
        }
        project.plugins.withId("com.android.application") {
            // all runs register for every variant that already exists and for each one added
            // later, so no variant is missed.
            project.extensions.getByType(AppExtension::class.java).applicationVariants.all { register(project, it) }
        }
        project.plugins.withId("com.android.library") {
            project.extensions.getByType(LibraryExtension::class.java).libraryVariants.all { register(project, it) }
        }
    }

    private fun register(project: Project, variant: BaseVariant) {
        // The test expects the debug variant's task to be named reportDebugDeps.
        project.tasks.register(variant.getTaskName("report", "deps"), ReportProjectDependencies::class.java) {
            it.variantName = variant.name
            // Only the runtime configuration's name is passed to the task, not the configuration
            // itself.
            it.configurationName = variant.runtimeConfiguration.name
            it.outputDir = project.buildDir.resolve("reports/gdr/project")
        }
    }
}
