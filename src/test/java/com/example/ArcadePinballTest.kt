/*
 * Plays pinball through the UI on a manually advanced clock. It checks lobby navigation, that a
 * plunger release off the button does not launch, that the game ends even in a trapped bounce, and
 * that credits and the high score persist. Coins are read straight from the database through the
 * DAO. The database is reset after each test, not before.
 */
package com.example

import android.content.Context
import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.data.database.AppDatabase
import com.example.ui.screens.ArcadeGameType
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ArcadePinballTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    /**
     * Opens the DAO through the same AppDatabase.getDatabase call the activity uses.
     */
    private val dao get() = AppDatabase.getDatabase(rule.activity).gameDao()

    @After fun tearDown() = TestSupport.resetDatabase()

    private fun openPinball() {
        rule.runOnUiThread { vm.navigateTo(AppScreen.ARCADE) }
        rule.onNodeWithText("PINBALL").performScrollTo().performClick()
        rule.onNodeWithTag("pinball_plunger_button").assertExists()
    }

    /**
     * Presses or releases both flipper buttons at once, using pointer ids 1 and 2, so the two
     * touches are tracked as separate fingers.
     */
    private fun flippers(down: Boolean) = listOf("left", "right").forEachIndexed { i, side ->
        rule.onNodeWithTag("pinball_${side}_flipper_button").performTouchInput { if (down) down(i + 1, center) else up(i + 1) }
    }

    /**
     * Launches balls at full power and works both flippers (held [flipperDownMs], then released
     * 150 ms, from 1.2 s after each launch) until all three have drained, on the test clock.
     */
    private fun playPinballToTheEnd(flipperDownMs: Long = 250): Int {
        // Each round lasts 800 + 1 200 + 35 × (flipperDownMs + 150) ms; with 250 ms that is 16 s,
        // and 40 rounds allow about 640 s.
        rule.mainClock.autoAdvance = false
        repeat(40) {
            if (rule.onAllNodesWithText("GAME OVER").fetchSemanticsNodes().isNotEmpty()) {
                // Reads the final-score text and parses the number after ": ".
                val text = rule.onNodeWithText("FINAL SCORE:", substring = true).fetchSemanticsNode()
                    .config[androidx.compose.ui.semantics.SemanticsProperties.Text].first().text
                return text.substringAfter(": ").toInt()
            }
            rule.onNodeWithTag("pinball_plunger_button").performTouchInput { down(center) }
            rule.mainClock.advanceTimeBy(800)
            rule.onNodeWithTag("pinball_plunger_button").performTouchInput { up() }
            rule.mainClock.advanceTimeBy(1_200)
            repeat(35) {
                flippers(true); rule.mainClock.advanceTimeBy(flipperDownMs)
                flippers(false); rule.mainClock.advanceTimeBy(150)
            }
        }
        fail("the game did not end")
        // Unreachable, since fail always throws, but Kotlin needs a return value after it.
        return 0
    }

    @Test fun lobbyListsEveryGameAndPinballReturnsToIt() {
        rule.runOnUiThread { vm.navigateTo(AppScreen.ARCADE) }
        // performScrollTo fails if no node has the text, so this checks that every game type
        // except LOBBY appears in the lobby by name.
        ArcadeGameType.entries.filter { it != ArcadeGameType.LOBBY }.forEach {
            rule.onNodeWithText(it.name).performScrollTo()
        }
        rule.onNodeWithText("PINBALL").performScrollTo().performClick()
        rule.onNodeWithTag("pinball_back_button").performClick()
        assertEquals(AppScreen.ARCADE, vm.currentScreen.value)
        rule.onNodeWithText("BACK TO TITLE").performScrollTo().performClick()
        assertEquals(AppScreen.TITLE, vm.currentScreen.value)
    }

    @Test fun aPlungerPressMovedOffTheButtonLaunchesNothing() {
        openPinball()
        rule.mainClock.autoAdvance = false
        val plunger = rule.onNodeWithTag("pinball_plunger_button")
        plunger.performTouchInput { down(center) }
        rule.mainClock.advanceTimeBy(800)
        // The pointer moves one button-height above the button before lifting, so the release
        // happens outside it.
        plunger.performTouchInput { moveTo(Offset(centerX, -height.toFloat())); up() }
        rule.mainClock.advanceTimeBy(500)
        rule.onNodeWithText("CORE LAUNCHED", substring = true).assertDoesNotExist()
        // No launch message appears, and the button still reads LAUNCH.
        rule.onNodeWithText("LAUNCH").assertExists()
    }

    /**
     * Flippers held 400 ms at a time bring the second ball between the right bumper and the chute
     * wall, where a bumper that dropped the incoming motion kept it bouncing for good. The game
     * must still end and pay.
     */
    @Test fun aBallBouncingBetweenTheRightBumperAndTheChuteWallStillDrains() {
        openPinball()
        val score = playPinballToTheEnd(flipperDownMs = 400)
        // Credits are the score divided by 100, rounded down; for example, 12 345 points pay +123.
        rule.onNodeWithText("CREDITS EARNED: +${score / 100}").assertExists()
    }

    @Test fun aFinishedPinballGamePaysItsCreditsAndKeepsTheHighScore() {
        // Clearing the stored high score first means this game's score must become the new high.
        rule.activity.getSharedPreferences("cyber_reversi_prefs", Context.MODE_PRIVATE).edit()
            .putInt("cyber_pinball_high", 0).commit()
        openPinball()
        val score = playPinballToTheEnd()
        rule.onNodeWithText("CREDITS EARNED: +${score / 100}").assertExists()
        // The coin update reaches the database asynchronously. This polls up to 50 times, idling
        // the main looper for 100 ms each time, until the coins equal 500 plus the credits.
        repeat(50) {
            if (runBlocking { dao.getPlayerProgress()?.coins } == 500 + score / 100) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5)
        }
        assertEquals(500 + score / 100, runBlocking { dao.getPlayerProgress()?.coins })
        rule.onNodeWithText("PLAY AGAIN").performClick()
        rule.onNodeWithText("SCORE").assertExists()
        // Auto-advance is turned back on so the navigation below settles without manual clock
        // steps.
        rule.mainClock.autoAdvance = true
        rule.onNodeWithTag("pinball_back_button").performClick()
        openPinball()
        // Reopening pinball must show the stored high score, which is this game's score.
        rule.onNodeWithText("$score").assertExists()
        println("pinball final score $score")
    }
}
