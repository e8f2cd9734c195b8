/*
 * Plays the runner, racer and danmaku games from the lobby until GAME OVER, and checks each one's
 * state class directly for the core hit or avoid rule. UI tests stop the Compose clock before
 * opening a game and then drive it manually.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.example.ui.screens.DanmakuEnemy
import com.example.ui.screens.DanmakuState
import com.example.ui.screens.EnemyBullet
import com.example.ui.screens.NeonRunnerState
import com.example.ui.screens.RoadRacerState
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArcadeGames2Test {
    // Reset before the activity opens its database; a @Before would close the new activity's one.
    @get:Rule(order = 0) val freshDb = object : ExternalResource() { override fun before() = TestSupport.resetDatabase() }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    /**
     * Opens a game with the clock stopped, lets one frame compose it, and runs the caller's input.
     * It then advances at most 60 × 500 ms, 30 s of game time, stopping early once GAME OVER
     * shows.
     */
    private fun play(game: String, control: () -> Unit) {
        rule.runOnUiThread { vm.navigateTo(AppScreen.ARCADE) }
        rule.onNodeWithText(game).performScrollTo()
        // Auto-advance is switched off before the click, so the game loop runs no frames until the
        // test advances time.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText(game).performClick()
        rule.mainClock.advanceTimeByFrame()
        rule.onNodeWithText("SCORE: 0").assertExists()
        control()
        repeat(60) {
            if (rule.onAllNodesWithText("GAME OVER").fetchSemanticsNodes().isEmpty()) rule.mainClock.advanceTimeBy(500)
        }
        rule.onNodeWithText("GAME OVER").assertExists()
        // The score must have left 0, so the game over screen follows real play.
        rule.onNodeWithText("SCORE: 0").assertDoesNotExist()
    }

    @Test fun neonRunnerPlaysUntilCrash() = play("NEON_RUNNER") {
        // The jump is delayed 300 ms, presumably so the runner is on the ground and the obstacles
        // that follow still end the run.
        rule.mainClock.advanceTimeBy(300)
        rule.onNodeWithText("JUMP").performClick()
    }

    @Test fun roadRacerPlaysUntilCollision() = play("ROAD_RACER") {
        rule.onNodeWithText("LEFT").performClick()
    }

    // Wave 1 has no enemy above the ship's start; the drag of a sixth of the field brings it under one.
    @Test fun danmakuPlaysUntilLivesRunOut() = play("DANMAKU") {
        rule.onNodeWithTag("danmakuCanvas").performTouchInput {
            swipe(center, center.copy(x = center.x - width / 6f - viewConfiguration.touchSlop), 200)
        }
    }

    @Test fun runnerJumpClearsObstacleThatHitsIdleRunner() {
        val jumper = NeonRunnerState()
        val idle = NeonRunnerState()
        // Both runners get an obstacle the same distance ahead (20 beyond the runner's edge), so
        // only the jump differs between them.
        for (s in listOf(jumper, idle)) s.obstacles.add(NeonRunnerState.RX + NeonRunnerState.RS + 20f)
        jumper.jump()
        repeat(30) { jumper.step(); idle.step() }
        assertFalse(jumper.over)
        assertTrue(idle.over)
    }

    @Test fun racerLaneChangeAvoidsCar() {
        val steered = RoadRacerState()
        val stayed = RoadRacerState()
        // Both racers get a car two car lengths ahead in lane 1; only one steers out of that lane.
        for (s in listOf(steered, stayed)) s.traffic.add(RoadRacerState.Car(1, RoadRacerState.PY - 2 * RoadRacerState.CAR_H))
        steered.steer(-1)
        repeat(60) { steered.step(); stayed.step() }
        assertFalse(steered.over)
        // Passing the car scores 1 for the steered racer.
        assertEquals(1, steered.score)
        assertTrue(stayed.over)
    }

    @Test fun danmakuEnemyDiesAtZeroHpAndHitCostsLife() {
        val s = DanmakuState()
        // The enemy is placed at the ship's x, 300 ahead, so the ship's automatic shots hit it.
        val e = DanmakuEnemy(99, s.px, 300f, DanmakuState.NORMAL, 3, 3)
        s.enemies.add(e)
        repeat(50) { s.step() }
        assertEquals(0, e.hp)
        assertTrue(s.enemies.none { it === e })
        // Destroying it adds 30 to the score, and it is removed from the enemy list.
        assertEquals(30, s.score)
        // A bullet 10 above the ship, falling 4 per step, hits in one step, taking lives from 3 to
        // 2.
        s.enemyBullets.add(EnemyBullet(s.px, s.py - 10f, 0f, 4f))
        s.step()
        assertEquals(2, s.lives)
    }
}
