/*
 * Launches MainActivity under Robolectric with native graphics, on the seed read from
 * ../stubs/seed.json. It fills and submits the login form only when the login system property is
 * set, then prints every text on the screen and saves a PNG of the window. The seeding rule has
 * order 0 so the Firebase state is reset before the compose rule (order 1) starts the activity;
 * with the orders swapped, the activity would start on the previous state.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric with the stand-ins seeded from stubs/seed.json, optionally logs
 * in (-Dlogin=e-mail -Dpassword=...), prints the texts on the screen and writes
 * app/target/fieldcheck-screen.png. Not a test: run it by name (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule(order = 0)
    val seeded = object : ExternalResource() {
        override fun before() = resetFirebase(File("../stubs/seed.json").readText())
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Collects texts depth-first: the node's own Text entries, then its EditableText if present,
     * then each child's texts in order, so on the unmerged tree each text field shows up with its
     * current value.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            children.flatMap { it.texts() }

    @Test
    fun run() {
        System.getProperty("login")?.let { email ->
            rule.onNodeWithText("E-mail").performTextReplacement(email)
            rule.onNodeWithText("Senha").performTextReplacement(System.getProperty("password").orEmpty())
            rule.onNodeWithText("Entrar").performClick()
            // A refused login stays on the login screen, which then shows the reason.
            runCatching { rule.waitUntil(10_000) { rule.onAllNodesWithText("Sair").fetchSemanticsNodes().isNotEmpty() } }
        }
        rule.waitForIdle()
        println(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().joinToString("\n"))
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            // The bitmap takes the decor view's laid-out size, which is why this runs after
            // waitForIdle on the UI thread; a zero width or height would make createBitmap throw.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val png = File("target/fieldcheck-screen.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen: ${png.absolutePath}")
        }
    }
}
