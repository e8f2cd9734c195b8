/*
 * Opens the title screen with native graphics, prints every text in the unmerged semantics tree,
 * saves a PNG of the decor view, and passes if any text holds the game title.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start here: MainActivity under Robolectric opens the title screen, prints the texts on
 * it and writes its screenshot to target/title-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Clears the database singleton so the next test's activity opens its own database.
     */
    @After fun tearDown() = TestSupport.resetDatabase()

    @Test fun startShowsTitleScreen() {
        rule.waitForIdle()
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        println("== Title screen texts ==")
        texts.forEach { println(it) }
        val view = rule.activity.window.decorView
        // The bitmap is sized to the laid-out decor view; NATIVE graphics mode lets the draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/title-screen.png")
        // PNG is lossless, so the quality argument of 100 is ignored.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        assertTrue("title screen texts: $texts", texts.any { it.contains("CYBER REVERSI") })
    }
}
