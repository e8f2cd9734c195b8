/*
 * Plays the side shooter, fighter and flappy games from the lobby. Each must first score, then
 * end, then restart at zero and return to the lobby; the rules of each state class are also
 * checked directly. The Compose clock is driven manually, so every click and wait sets exactly how
 * much game time passes.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import com.example.ui.screens.CircuitGate
import com.example.ui.screens.CircuitStar
import com.example.ui.screens.CyberFighterState
import com.example.ui.screens.FlappyNeonState
import com.example.ui.screens.ShooterEnemy
import com.example.ui.screens.SideShooterState
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArcadeGames3Test {
    // The database is reset before the activity starts, so no load of this test's activity hits a closed one.
    @get:Rule(order = 0) val resetDb = object : ExternalResource() { override fun before() = TestSupport.resetDatabase() }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    /**
     * Opens a game with auto-advance off and composes one frame, so no game time passes until a
     * test advances the clock.
     */
    private fun open(game: String) {
        rule.runOnUiThread { vm.navigateTo(AppScreen.ARCADE) }
        rule.onNodeWithText(game).performScrollTo()
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(game).performClick()
        rule.mainClock.advanceTimeByFrame()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Runs step up to 400 times, returning as soon as done holds; it fails if the condition is
     * never reached.
     */
    private fun playUntil(done: () -> Boolean, step: () -> Unit) {
        repeat(400) { if (done()) return; step() }
        fail("condition not reached")
    }

    /**
     * Drives one game through its whole cycle. It scores with the first action, ends it with the
     * second, and then checks that RESTART clears both the score and GAME OVER. Finally, LOBBY
     * must bring back the game list, where the FLAPPY_NEON entry is visible.
     */
    private fun scoresThenEnds(score: () -> Unit, end: () -> Unit) {
        playUntil({ !shown("SCORE: 0") }, score)
        // The first point must come before the game ends, so scoring is not just a side effect of
        // the game over.
        assertFalse(shown("GAME OVER"))
        playUntil({ shown("GAME OVER") }, end)
        click("RESTART"); rule.mainClock.advanceTimeByFrame()
        assertTrue(shown("SCORE: 0") && !shown("GAME OVER"))
        click("LOBBY"); rule.mainClock.advanceTimeByFrame()
        assertTrue(shown("FLAPPY_NEON"))
    }

    @Test fun sideShooterPlaysFromLobby() {
        open("SIDE_SHOOTER")
        click("UP"); click("DOWN")
        // 48 ms is three 16 ms frames between shots; the end phase just lets time run in 500 ms
        // steps until the ship is hit.
        scoresThenEnds({ click("FIRE"); rule.mainClock.advanceTimeBy(48) }, { rule.mainClock.advanceTimeBy(500) })
    }

    @Test fun cyberFighterPlaysFromLobby() {
        open("CYBER_FIGHTER")
        click("RIGHT"); click("LEFT"); click("BLOCK")
        // Each attack is followed by 256 ms, sixteen frames; repeated kicks finish the fight.
        scoresThenEnds({ click("PUNCH"); rule.mainClock.advanceTimeBy(256) }, { click("KICK"); rule.mainClock.advanceTimeBy(256) })
    }

    @Test fun flappyNeonPlaysFromLobby() {
        open("FLAPPY_NEON")
        // A click takes one 16 ms frame; a flap every 31 ticks brings the craft back to the same height.
        scoresThenEnds({ click("FLAP"); rule.mainClock.advanceTimeBy(480) }, { rule.mainClock.advanceTimeBy(500) })
    }

    @Test fun laserWearsDownAndDestroysEnemy() {
        val s = SideShooterState()
        // The enemy is placed in the ship's row, 300 ahead, so the laser flies straight into it.
        s.enemies += ShooterEnemy(99, 300f, s.shipY, 1, 2, 38f, 0f)
        s.fire(); repeat(15) { s.step() }
        // One laser wears the enemy down to 1 hp without scoring.
        assertEquals(1, s.enemies.single().hp)
        assertEquals(0, s.score)
        s.fire(); repeat(15) { s.step() }
        // The second laser destroys the enemy, scores 20, and is used up in the process.
        assertTrue(s.enemies.none { it.id == 99 } && s.lasers.isEmpty())
        assertEquals(20, s.score)
    }

    @Test fun blockedHitDoesLessDamageAndSparksFade() {
        // Returns the damage one punch deals, measured from MAX_HEALTH. The player is set 100 to
        // the left of the CPU, and the CPU's cooldown is set before the punch. Sparks must appear
        // on the hit and be gone within ten steps.
        fun punchDamage(blocking: Boolean) = CyberFighterState().run {
            player.x = cpu.x - 100f
            cpu.cooldown = 100
            if (blocking) cpu.block = 30
            punch()
            assertTrue(sparks.isNotEmpty())
            repeat(10) { step() }
            assertTrue(sparks.isEmpty())
            CyberFighterState.MAX_HEALTH - cpu.health
        }
        // The same punch does 8 damage unblocked and 2 when blocked.
        assertEquals(8, punchDamage(false))
        assertEquals(2, punchDamage(true))
    }

    @Test fun gateCountsOnceAndStarCollectsOnce() {
        val s = FlappyNeonState()
        s.step()
        // The gate is already 200 behind the craft, and the star sits just ahead at the craft's
        // height. Three steps must count each of them exactly once.
        s.gates += CircuitGate(s.craftX - 200f, 0f, 1000f)
        s.stars += CircuitStar(s.craftX + 4f, s.y)
        repeat(3) { s.step() }
        assertEquals(1 + FlappyNeonState.STAR_BONUS, s.score)
        assertFalse(s.gameOver)
    }

    @Test fun touchingGateEndsFlight() {
        val s = FlappyNeonState()
        // A gate at the craft's own x, bounded at 50 above its height, ends the flight in one
        // step.
        s.gates += CircuitGate(s.craftX, 0f, s.y - 50f)
        s.step()
        assertTrue(s.gameOver)
    }
}
