/*
 * Gradle task that resolves a named configuration, walks its dependency graph from the root
 * component and renders it as a PNG named after the variant. The walk recurses through selected
 * dependencies, drawing a node per component and an edge per dependency link. The Type predicate
 * decides which dependencies are followed. The visited set lives on the task instance and stops a
 * component being walked twice.
 */
package io.github.cymenix.gdr.task

import io.github.cymenix.gdr.dot.DotScope
import io.github.cymenix.gdr.dot.Graphviz
import io.github.cymenix.gdr.dot.Shape
import io.github.cymenix.gdr.dot.buildDot
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.artifacts.component.ModuleComponentIdentifier
import org.gradle.api.artifacts.component.ProjectComponentIdentifier
import org.gradle.api.artifacts.result.ResolvedComponentResult
import org.gradle.api.artifacts.result.ResolvedDependencyResult
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.OutputFile
import org.gradle.api.tasks.TaskAction
import org.gradle.api.tasks.options.Option

abstract class ReportProjectDependencies : DefaultTask() {

    @get:Input
    lateinit var variantName: String

    @get:Input
    lateinit var configurationName: String

    @get:Input
    @Option(option = "type", description = "指定要输出依赖的类型，可选值：all、project、external，默认值：all")
    var typeName = Type.All.value

    /**
     * Display names already drawn; it is never cleared, so each component gets one node and one
     * walk of its children.
     */
    private val visited = mutableSetOf<String>()

    @get:OutputFile
    val outputFile get() = outputDir.resolve(variantName + ".png")

    @get:OutputDirectory
    lateinit var outputDir: File

    @TaskAction
    fun report() {
        val configuration = project.configurations.findByName(configurationName)
            ?: throw IllegalStateException("Can not found configuration: $configurationName")

        // Matching is exact and case-sensitive, so "All" fails here and throws.
        val type = Type.find(typeName)
            ?: throw IllegalStateException("Please set correct args: --type")

        val dot = buildDot {
            // The root component is always drawn, since the filter applies only to dependencies.
            buildGraph(this, configuration.incoming.resolutionResult.root, type)
        }
        Graphviz.render(project, dot, outputFile)
    }

    private fun buildGraph(
        scope: DotScope,
        result: ResolvedComponentResult,
        filter: (ResolvedComponentResult) -> Boolean
    ) {
        if (!visited.add(result.id.displayName)) return
        scope.node(result.id.displayName) {
            // Projects are ovals and external modules are boxes; any other identifier kind throws.
            shape = when (val id = result.id) {
                is ProjectComponentIdentifier -> Shape.Oval
                is ModuleComponentIdentifier -> Shape.Box

                else -> error("Unknown component type: ${id::class}")
            }
        }
        // Unresolved dependencies are dropped. A filtered-out child is neither drawn nor descended
        // into, so with Project nothing behind an external module appears.
        result.dependencies
            .mapNotNull { (it as? ResolvedDependencyResult)?.selected }
            .filter(filter)
            .forEach {
                // The edge is added even when the child was visited before, so a shared dependency
                // keeps one node but gets several incoming edges.
                scope.edge(result.id.displayName, it.id.displayName)
                // A component reached through several paths is visited only the first time.
                buildGraph(scope, it, filter)
            }
    }

    /**
     * Each constant is itself the predicate passed to buildGraph as filter.
     */
    enum class Type(val value: String) : (ResolvedComponentResult) -> Boolean {
        All("all") {
            override fun invoke(result: ResolvedComponentResult) = true
        },
        Project("project") {
            override fun invoke(result: ResolvedComponentResult) = result.id is ProjectComponentIdentifier
        },
        External("external") {
            override fun invoke(result: ResolvedComponentResult) = result.id is ModuleComponentIdentifier
        };

        companion object {
            fun find(value: String): Type? {
                return values().firstOrNull { value == it.value }
            }
        }
    }
}
