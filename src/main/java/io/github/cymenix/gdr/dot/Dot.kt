/*
 * Builds Graphviz DOT text and renders it as a PNG. buildDot runs its block on a fresh DotScope,
 * where each node or edge call appends one line in call order, then wraps those lines in a
 * digraph. Graphviz.render pipes that text into the dot command.
 */
package io.github.cymenix.gdr.dot

import java.io.File
import org.gradle.api.Project

enum class Shape(val value: String) {
    Oval("oval"),
    Box("box")
}

class DotScope {
    /**
     * Nothing here removes duplicates, so a node declared twice is written twice.
     */
    internal val lines = mutableListOf<String>()

    /**
     * The label starts as the node's name, and the block may replace it.
     */
    class Node(var label: String) {
        var shape = Shape.Oval
    }

    fun node(name: String, block: Node.() -> Unit) {
        val node = Node(name).apply(block)
        lines += "${quote(name)} [label=${quote(node.label)}, shape=${node.shape.value}]"
    }

    fun edge(from: String, to: String) {
        lines += "${quote(from)} -> ${quote(to)}"
    }

    // Graphviz reads a quoted ID as written once quotes and backslashes are escaped; \n breaks a label.
    private fun quote(text: String) =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
}

/**
 * For example, the single call edge("a", "b") gives digraph {, then "a" -> "b", then a closing
 * brace, one per line.
 */
fun buildDot(block: DotScope.() -> Unit): String =
    DotScope().apply(block).lines.joinToString("\n", "digraph {\n", "\n}\n")

object Graphviz {
    fun render(project: Project, dot: String, outputFile: File) {
        // The folder is created first so dot can write the file even when the path does not exist
        // yet.
        outputFile.parentFile.mkdirs()
        project.exec {
            it.commandLine("dot", "-Tpng", "-o", outputFile)
            // The command names no input file, so dot reads the graph from standard input.
            it.standardInput = dot.byteInputStream()
        }
    }
}
