/*
 * Checks arcade games two ways: Robolectric UI tests open each game from the lobby and play to
 * GAME OVER on a manually driven Compose clock, and plain rule tests step the game-state classes
 * directly. The UI class resets the database before the activity starts and restores the global
 * random hooks it overrides. runUntil polls the screen text in half-second clock steps.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.ui.screens.BrickBreakerRules
import com.example.ui.screens.EnemyBullet
import com.example.ui.screens.InvadersRules
import com.example.ui.screens.ReversiBlock
import com.example.ui.screens.TetrisRules
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class ArcadeGames1Test {
    /**
     * Rule order 0 runs before the compose rule (order 1), so the database is reset before
     * MainActivity opens it.
     */
    @get:Rule(order = 0) val freshDb = object : ExternalResource() { override fun before() = TestSupport.resetDatabase() }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Each read asks the activity's ViewModelStore, which returns the same GameViewModel the UI
     * uses.
     */
    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    private val savedNext = TetrisRules.nextPiece
    @After fun restore() { TetrisRules.nextPiece = savedNext; InvadersRules.random = Random.Default }

    /**
     * Opens a game from the arcade lobby, checks it starts at score 0, and then stops
     * auto-advance. From then on, game time moves only through explicit advanceTimeBy calls.
     */
    private fun open(name: String) {
        rule.runOnUiThread { vm.navigateTo(AppScreen.ARCADE) }
        rule.waitForIdle()
        rule.onNodeWithText(name).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("SCORE: 0").assertExists()
        rule.mainClock.autoAdvance = false
    }

    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Advances the clock 500 ms at a time until the text appears, or disappears when gone is true.
     * For example, seconds = 20 allows at most 40 steps. The assertion then reports which way the
     * wait failed.
     */
    private fun runUntil(text: String, gone: Boolean = false, seconds: Int = 120, each: () -> Unit = {}) {
        var t = 0
        // The t++ is evaluated only while the condition still holds, so the count tracks the steps
        // actually taken.
        while (shown(text) == gone && t++ < seconds * 2) { each(); rule.mainClock.advanceTimeBy(500) }
        assertTrue("$text ${if (gone) "stayed" else "never shown"}", shown(text) != gone)
    }

    @Test fun invadersPlaysFromLobby() {
        // A fixed seed makes enemy behaviour repeat from run to run.
        InvadersRules.random = Random(7)
        open("INVADERS")
        // Firing every half second until the score leaves 0 shows that a shot landed; the game is
        // then left to run until lives are gone.
        runUntil("SCORE: 0", gone = true, seconds = 20) { rule.onNodeWithText("FIRE").performClick() }
        runUntil("GAME OVER")
    }

    @Test fun brickBreakerPlaysFromLobby() {
        open("BRICK_BREAKER")
        runUntil("SCORE: 0", gone = true, seconds = 20)
        // Ten LEFT presses move the paddle away, so the test expects the ball to be lost and the
        // game to end.
        repeat(10) { rule.onNodeWithText("LEFT").performClick() }
        runUntil("GAME OVER")
    }

    @Test fun tetrisPlaysFromLobby() {
        // Forcing piece 0 every time makes the five drops below land the same way on every run.
        TetrisRules.nextPiece = { 0 }
        open("TETRIS")
        // Each value is how many LEFT (negative) or RIGHT (positive) presses come before a DROP;
        // the test expects these five drops to clear lines worth 300.
        for (moves in listOf(-4, -2, 0, 2, 4)) {
            repeat(kotlin.math.abs(moves)) { rule.onNodeWithText(if (moves < 0) "LEFT" else "RIGHT").performClick() }
            rule.onNodeWithText("DROP").performClick()
        }
        rule.mainClock.advanceTimeBy(100)
        rule.onNodeWithText("SCORE: 300").assertExists()
        // Holding DROP keeps stacking pieces until the board fills.
        runUntil("GAME OVER", seconds = 10) { rule.onNodeWithText("DROP").performClick() }
    }
}

@RunWith(RobolectricTestRunner::class)
class ArcadeGames1RulesTest {
    /**
     * Every nextBits call returns all one-bits (for example 7 for 3 bits), so each draw is fixed
     * rather than random.
     */
    private val noShots = object : Random() { override fun nextBits(bitCount: Int) = (1 shl bitCount) - 1 }

    @Test fun invaderShotScoresAndBulletsTakeLives() {
        val g = InvadersRules(noShots)
        g.fire()
        // Thirty steps are enough for the shot to reach the formation: one invader of 40 dies,
        // worth 10.
        repeat(30) { g.step() }
        assertEquals(10, g.score)
        assertEquals(39, g.alive.size)
        repeat(3) {
            // Each bullet starts 8 above the ship row and falls 3 per step, so a single step hits
            // and costs one life: 2, then 1, then 0.
            g.bullets.add(EnemyBullet(g.shipX, InvadersRules.SHIP_Y - 8f, 0f, 3f))
            g.step()
            assertEquals(2 - it, g.lives)
        }
        assertTrue(g.over)
    }

    @Test fun brickLosesHpAndObstacleStays() {
        val g = BrickBreakerRules()
        val brick = ReversiBlock(0, 0, 2)
        val wall = ReversiBlock(0, 5, 1, isObstacle = true)
        g.bricks.clear(); g.bricks += listOf(brick, wall, ReversiBlock(0, 9, 1))
        // Resets the ball to x at height 62, heading straight up at 4 per step, and runs two steps
        // to reach the bricks.
        fun shootAt(x: Float) { g.x = x; g.y = 62f; g.vx = 0f; g.vy = -4f; g.step(); g.step() }
        shootAt(15f)
        // The first hit takes the 2-hp brick down to 1 and scores nothing.
        assertEquals(1, brick.hp); assertEquals(0, g.score)
        shootAt(15f)
        // The second hit removes the brick and scores 10.
        assertFalse(brick in g.bricks); assertEquals(10, g.score)
        shootAt(165f)
        // The obstacle keeps its hp and stays in place, but it still turns the ball back down
        // (positive vy).
        assertTrue(wall in g.bricks); assertEquals(1, wall.hp); assertTrue(g.vy > 0)
    }

    @Test fun fullLinesClearAndRowsAboveFall() {
        val g = TetrisRules { 0 }
        // Rows 18 and 19 are full except columns 4 and 5; the dropped piece 0 is expected to fill
        // that gap.
        for (y in 18..19) for (x in 0 until 10) if (x != 4 && x != 5) g.board[y][x] = 3
        g.board[17][0] = 2
        g.drop()
        // Two cleared lines score 300, and the single cell from row 17 falls two rows to row 19,
        // leaving it as the only filled cell.
        assertEquals(300, g.score)
        assertEquals(2, g.board[19][0])
        assertEquals(1, g.board.sumOf { row -> row.count { it != 0 } })
    }

    @Test fun rotationAtTheWallKicksInside() {
        val g = TetrisRules { 1 }
        g.rotate()
        repeat(10) { g.left() }
        // After ten left moves, the rotated piece's first cell sits at column 0, against the wall.
        assertEquals(0, g.px + g.cells[0].first)
        g.rotate()
        // Rotating against the wall must leave every cell on the board in a single row, shifted so
        // the leftmost cell is at column 0.
        assertTrue(g.cells.all { (x, y) -> g.px + x in 0 until 10 && y == g.cells[0].second })
        assertEquals(0, g.cells.minOf { g.px + it.first })
    }
}
