// Does Gradle's part for one task: Gradle's own runtime (ProjectBuilder) builds, applies and evaluates
// the projects of a build folder, sets the task's command-line options and runs its actions.
package io.github.cymenix.gdr

import java.io.File
import kotlin.system.exitProcess
import org.gradle.api.internal.TaskInternal
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.tasks.TaskPropertyUtils
import org.gradle.api.internal.tasks.options.OptionReader
import org.gradle.execution.commandline.CommandLineTaskConfigurer
import org.gradle.internal.properties.PropertyValue
import org.gradle.internal.properties.PropertyVisitor
import org.gradle.internal.properties.bean.PropertyWalker
import org.gradle.testfixtures.ProjectBuilder

// Gradle's worker threads outlive the task, so the runner ends the process itself.
fun main(args: Array<String>) {
    val result = runCatching { run(File(args[0]), args[1], *args.drop(2).toTypedArray()) }
    result.onSuccess(::println).onFailure { System.err.println(it) }
    exitProcess(if (result.isSuccess) 0 else 1)
}

fun run(dir: File, path: String, vararg options: String): File {
    val root = ProjectBuilder.builder().withProjectDir(dir.absoluteFile).build()
    val projects = dir.absoluteFile.listFiles()!!.filter { File(it, "build.gradle").exists() }.map {
        ProjectBuilder.builder().withName(it.name).withProjectDir(it).withParent(root).build()
    }
    projects.forEach { it.apply(mapOf("from" to it.file("build.gradle"))) }
    projects.forEach { (it as ProjectInternal).evaluate() }
    val task = root.tasks.getByPath(path)
    CommandLineTaskConfigurer(OptionReader()).configureTasks(listOf(task), options.toList())
    // As Gradle does, an input that isn't @Optional must have a value.
    val walker = (task.project as ProjectInternal).services.get(PropertyWalker::class.java)
    TaskPropertyUtils.visitProperties(walker, task as TaskInternal, object : PropertyVisitor {
        override fun visitInputProperty(name: String, value: PropertyValue, optional: Boolean) =
            check(optional || value.call() != null) { "No value for input: $name" }
    })
    task.actions.forEach { it.execute(task) }
    return task.property("outputFile") as File
}
