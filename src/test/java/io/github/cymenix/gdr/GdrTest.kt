/*
 * Checks the DOT builder against Graphviz itself, then runs the report tasks on the example build
 * through run from Runner.kt. It compares the full text of a variant report, the filters by
 * component type, how far the task report follows dependencies, and the error messages for bad
 * options.
 */
package io.github.cymenix.gdr

import io.github.cymenix.gdr.dot.Shape
import io.github.cymenix.gdr.dot.buildDot
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

// The jobs run through the runner on the example build; src/test/dot/dot keeps their DOT source.
class GdrTest {

    /**
     * run returns the task's outputFile, so each test compares the DOT source and not an image.
     */
    private fun report(path: String, vararg options: String) = run(File("example"), path, *options).readText()

    @Test
    fun `dot reads names, shapes, labels and edges as built`() {
        val dot = buildDot {
            node(":app:assembleDebug") { label = ":app:assembleDebug\n[\"Task\"]" }
            node("project :lib") { shape = Shape.Box }
            node("com.example:ext:1.0") {}
            edge(":app:assembleDebug", "com.example:ext:1.0")
        }
        // With -Tplain, dot prints every node and edge with its name and label as it parsed them,
        // so the escaping in quote is checked by Graphviz.
        val process = ProcessBuilder("/usr/bin/dot", "-Tplain").start()
        process.outputStream.use { it.write(dot.toByteArray()) }
        // The regex removes each number that sits between spaces, which drops coordinates and
        // sizes. For example, node "a" 0.375 0.25 "a" becomes node "a" "a".
        val plain = process.inputStream.reader().readLines().map { it.replace(Regex(" [\\d.]+(?= )"), "") }
        assertEquals(0, process.waitFor())
        assertTrue(plain.containsAll(listOf(
            """node ":app:assembleDebug" ":app:assembleDebug\n[\"Task\"]" solid oval black lightgrey""",
            """node "project :lib" "project :lib" solid box black lightgrey""",
            """node "com.example:ext:1.0" "com.example:ext:1.0" solid oval black lightgrey""",
            """edge ":app:assembleDebug" "com.example:ext:1.0" solid black"""
        )), plain.toString())
    }

    @Test
    fun `variant report draws each component once, of the type asked for`() {
        // ex:b:1 is reached from both :app and ex:c:1, yet its node line appears once. The cycle
        // ex:b:1 → ex:c:1 → ex:b:1 is drawn as two edges.
        assertEquals("""digraph {
"project :app" [label="project :app", shape=oval]
"project :app" -> "project :lib"
"project :lib" [label="project :lib", shape=oval]
"project :lib" -> "project :base"
"project :base" [label="project :base", shape=oval]
"project :app" -> "ex:a:1"
"ex:a:1" [label="ex:a:1", shape=box]
"ex:a:1" -> "ex:b:1"
"ex:b:1" [label="ex:b:1", shape=box]
"ex:b:1" -> "ex:c:1"
"ex:c:1" [label="ex:c:1", shape=box]
"ex:c:1" -> "ex:b:1"
"project :app" -> "ex:b:1"
}
""", report(":app:reportDebugDeps"))
        // With --type project, only project nodes remain; with external, only the ex: modules
        // remain.
        val projects = report(":app:reportDebugDeps", "--type", "project")
        assertTrue("project :base" in projects && "ex:" !in projects, projects)
        val external = report(":app:reportReleaseDeps", "--type", "external")
        assertTrue("\"ex:c:1\" -> \"ex:b:1\"" in external && "project :lib" !in external, external)
    }

    @Test
    fun `task report follows the chain, into other projects only when asked`() {
        // Without --includeDependentProject, the chain stops at :lib's own tasks.
        val own = report(":lib:reportTaskDeps", "--task", "jar")
        assertTrue("\":lib:jar\" -> \":lib:compileJava\"" in own && ":base:" !in own, own)
        // --verbose adds the task class to the label and draws the task as a box.
        val all = report(":lib:reportTaskDeps", "--task", "jar", "--includeDependentProject", "--verbose")
        assertTrue("""":base:compileJava" [label=":base:compileJava\n[org.gradle.api.tasks.compile.JavaCompile]", shape=box]""" in all, all)
        val every = report(":lib:reportTaskDeps")
        // With no --task, every task is reported, and :lib:classes is still declared only once.
        assertEquals(1, every.lines().count { it.startsWith("\":lib:classes\" [") }, every)
    }

    @Test
    fun `wrong options fail the report`() {
        // An unknown --type value such as All fails the task with this message.
        assertEquals("Please set correct args: --type",
            assertThrows<IllegalStateException> { report(":app:reportDebugDeps", "--type", "All") }.message)
        assertEquals("Can not found task: nope",
            assertThrows<IllegalStateException> { report(":lib:reportTaskDeps", "--task", "nope") }.message)
    }
}
