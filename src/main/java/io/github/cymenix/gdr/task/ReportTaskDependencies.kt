/*
 * Gradle task that walks task dependencies, starting from one named task or from every task of the
 * current project, and writes each task as a DOT node and each dependency as an edge. The finished
 * graph is rendered to a PNG in outputDir. Command-line options choose the start task, whether
 * tasks of other projects are followed, and whether labels show the task class.
 */
package io.github.cymenix.gdr.task

import io.github.cymenix.gdr.dot.DotScope
import io.github.cymenix.gdr.dot.Graphviz
import io.github.cymenix.gdr.dot.Shape
import io.github.cymenix.gdr.dot.buildDot
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.Task
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.Optional
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

/**
 * 导出构建任务的依赖关系，包括跨module的依赖
 *
 */
abstract class ReportTaskDependencies : DefaultTask() {

    @get:Input
    @get:Optional
    @Option(
        option = "task",
        description = "指定要输出依赖关系的任务名，如果不设置则输出当前项目下所有任务的依赖关系"
    )
    /**
     * Null makes every project task a start point and names the output dependencies.png;
     * "assemble" gives assemble.png.
     */
    var taskName: String? = null

    @get:Input
    @Option(
        option = "includeDependentProject",
        description = "是否包含依赖项目的任务"
    )
    var includeDependentProject: Boolean = false

    @get:Input
    @Option(
        option = "verbose",
        description = "输出附加信息"
    )
    var verbose: Boolean = false

    @get:OutputDirectory
    lateinit var outputDir: File

    /**
     * Shared by all buildGraph calls of a run, so a task reached from several start points is
     * expanded once.
     */
    private val visited = mutableSetOf<Task>()

    @get:OutputFile
    val outputFile: File
        get() = outputDir.resolve((taskName ?: "dependencies") + ".png")

    @TaskAction
    fun report() {

        // When includeDependentProject is false, tasks of other projects are dropped, so the walk
        // stops at the project boundary.
        val filter: (Task) -> Boolean = {
            if (includeDependentProject) {
                true
            } else {
                it.project == project
            }
        }

        val dot = buildDot {
            if (taskName == null) {
                project.tasks.forEach {
                    buildGraph(this, it, verbose, filter)
                }
            } else {
                val targetTask = project.tasks.findByName(taskName!!)
                // findByName returns null for an unknown name, and check then fails the build with
                // this message.
                check(targetTask != null) { "Can not found task: $taskName" }
                buildGraph(this, targetTask, verbose, filter)
            }
        }

        Graphviz.render(project, dot, outputFile)
    }

    private fun buildGraph(
        dot: DotScope,
        targetTask: Task,
        verbose: Boolean,
        filter: (Task) -> Boolean
    ) {
        if (!visited.add(targetTask)) return
        dot.node(targetTask.path) {
            // Tasks of this project are drawn as ovals and tasks of other projects as boxes.
            shape = if (targetTask.project == this@ReportTaskDependencies.project) {
                Shape.Oval
            } else {
                Shape.Box
            }
            if (verbose) {
                // The second line shows the superclass of the task's runtime class.
                label = "${targetTask.path}\n[${targetTask.javaClass.superclass.name}]"
            }
        }

        targetTask
            .taskDependencies
            .getDependencies(targetTask)
            .filter(filter)
            .forEach {
                dot.edge(targetTask.path, it.path)
                // Recursion walks the whole filtered chain; a task reached through several paths is
                // visited, and its node and edges emitted, only the first time.
                buildGraph(dot, it, verbose, filter)
            }
    }
}
