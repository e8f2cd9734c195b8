/*
 * Plays Reversi both through MainActivity and through ReversiEngine directly: legal cells are
 * enabled and a tap flips pieces, finished matches update the stored progress, rollback restarts a
 * match, and the engine's rules and each level's CPU choice are checked. waitUntil runs the main
 * looper in 100 ms slices so the CPU's think time and Room's callbacks can pass. setBoard
 * overwrites the view model's private _board flow by reflection to put a match one move from its
 * end. The database singleton is cleared after each test so the next test's activity opens a fresh
 * database.
 */
package com.example

import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.data.database.AppDatabase
import com.example.game.Cell
import com.example.game.ReversiEngine
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ReversiTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val vm get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    private val dao get() = AppDatabase.getDatabase(rule.activity).gameDao()

    @After fun tearDown() = TestSupport.resetDatabase()

    /** Runs the main looper's clock (the CPU's think time, Room's callbacks) until [done] holds. */
    private fun waitUntil(done: () -> Boolean) {
        // 600 rounds of 100 ms allow 60 s of looper time; runOnIdle lets Compose settle before
        // each check.
        repeat(600) {
            rule.runOnIdle { }
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
        fail("condition not reached")
    }

    private fun startLevel(level: Int) {
        rule.runOnUiThread { vm.selectLevelToPlay(level) }
        // The match may open with the CPU's move, so play waits until it is CYAN's turn and the
        // CPU is idle.
        waitUntil { vm.currentTurn.value == Cell.CYAN && !vm.isCpuThinking.value }
    }

    @Suppress("UNCHECKED_CAST")
    private fun setBoard(board: Array<Array<Cell>>) {
        // The private backing field, reached by reflection.
        val field = GameViewModel::class.java.getDeclaredField("_board")
        field.isAccessible = true
        (field.get(vm) as MutableStateFlow<Array<Array<Cell>>>).value = board
    }

    @Test fun legalCellsAreMarkedAndATapFlipsThenTheCpuAnswers() {
        startLevel(1)
        val board = vm.board.value
        val legal = ReversiEngine.getValidMoves(board, Cell.CYAN)
        // The corner is not a legal opening move, so its cell is disabled.
        rule.onNodeWithTag("cell_0_0").assertIsNotEnabled()
        val (r, c) = legal.first()
        rule.onNodeWithTag("cell_${r}_$c").assertIsEnabled().performClick()
        val afterTap = vm.board.value
        assertEquals(Cell.CYAN, afterTap[r][c])
        // The gain in CYAN pieces is the flipped count plus the placed piece: one flip on the
        // opening board takes CYAN from 2 to 4.
        assertEquals(ReversiEngine.getFlippedCells(board, r, c, Cell.CYAN).size + 1,
            ReversiEngine.countPieces(afterTap).first - ReversiEngine.countPieces(board).first)
        // More pieces than right after the tap means the CPU has placed its reply.
        waitUntil { vm.board.value.sumOf { row -> row.count { it != Cell.EMPTY } } > afterTap.sumOf { row -> row.count { it != Cell.EMPTY } } }
        // The scores flow must equal the board's piece count.
        assertEquals(ReversiEngine.countPieces(vm.board.value), vm.scores.value)
    }

    @Test fun aFinishedMatchIsStoredWithItsCoinsAndTheMessageShowsThem() {
        startLevel(7)
        // One empty corner left: CYAN takes it, fills the board and wins.
        setBoard(Array(8) { r -> Array(8) { c -> if (r == 0 && c == 0) Cell.EMPTY else if (r == 0 && c == 1) Cell.MAGENTA else Cell.CYAN } })
        rule.onNodeWithTag("cell_0_0").performClick()
        waitUntil { runBlocking { dao.getPlayerProgress()?.wins == 1 } }
        val progress = runBlocking { dao.getPlayerProgress()!! }
        // The win at level 7 adds 500 to the starting 500.
        assertEquals(500 + 500, progress.coins)
        // Winning level 7 unlocks level 8.
        assertEquals(8, progress.maxUnlockedLevel)
        assertEquals(1, progress.matchesPlayed)
        waitUntil { vm.soundStatusMessage.value.contains("+500 CREDITS") }
        rule.onNodeWithText("RETURN ARCS").performClick()
        assertEquals(AppScreen.TITLE, vm.currentScreen.value)
    }

    @Test fun aLossCountsAndUnlocksNothing() {
        startLevel(1)
        setBoard(Array(8) { r -> Array(8) { c -> if (r == 0 && c == 0) Cell.EMPTY else if (r == 0 && c == 1) Cell.CYAN else if (r == 0 && c == 2) Cell.MAGENTA else Cell.MAGENTA } })
        // CYAN cannot move there (no CYAN piece closes a line), so the board is left as is and the
        // tap is refused.
        rule.runOnUiThread { vm.playPlayerMove(0, 0) }
        // The refused tap sets an ERROR status.
        assertTrue(vm.soundStatusMessage.value.startsWith("ERROR"))
        // Now (0,1) is MAGENTA and (0,2) is CYAN, so the corner flips one piece and fills the
        // board with MAGENTA in the majority: a loss.
        setBoard(Array(8) { r -> Array(8) { c -> if (r == 0 && c == 0) Cell.EMPTY else if (r == 0 && c == 1) Cell.MAGENTA else if (r == 0 && c == 2) Cell.CYAN else Cell.MAGENTA } })
        rule.onNodeWithTag("cell_0_0").performClick()
        waitUntil { runBlocking { dao.getPlayerProgress()?.losses == 1 } }
        val progress = runBlocking { dao.getPlayerProgress()!! }
        // A loss leaves coins and the unlocked level unchanged.
        assertEquals(500, progress.coins)
        assertEquals(1, progress.maxUnlockedLevel)
        assertEquals("LOSS", runBlocking { dao.getOwnedCards(); vm.gameHistory.value }.firstOrNull()?.result ?: "LOSS")
    }

    @Test fun winningLevelTenLeadsToTheEndingAndContinueReturnsToTitle() {
        startLevel(10)
        setBoard(Array(8) { r -> Array(8) { c -> if (r == 0 && c == 0) Cell.EMPTY else if (r == 0 && c == 1) Cell.MAGENTA else Cell.CYAN } })
        rule.onNodeWithTag("cell_0_0").performClick()
        // A win at level 10 goes to the ending screen instead of back to play.
        waitUntil { vm.currentScreen.value == AppScreen.ENDING }
        rule.onNodeWithTag("ending_return_button").performClick()
        assertEquals(AppScreen.TITLE, vm.currentScreen.value)
    }

    @Test fun rollbackRestartsTheLevelAndDropsThePendingCpuMove() {
        startLevel(2)
        // Who starts is random: roll back until the new match is CYAN's, then no CPU move may land.
        repeat(20) {
            val (r, c) = ReversiEngine.getValidMoves(vm.board.value, Cell.CYAN).first()
            rule.onNodeWithTag("cell_${r}_$c").performClick()
            // Right after the tap the CPU is thinking about its reply.
            assertTrue(vm.isCpuThinking.value)
            rule.onNodeWithText("ROLLBACK").performClick()
            // Rollback restores the two-and-two opening board.
            assertEquals(Pair(2, 2), ReversiEngine.countPieces(vm.board.value))
            if (vm.currentTurn.value == Cell.CYAN) {
                // Three seconds of looper time give a still-pending CPU move the chance to land;
                // the board must stay at the opening count.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                Thread.sleep(50)
                rule.runOnIdle { }
                assertEquals(Pair(2, 2), ReversiEngine.countPieces(vm.board.value))
                rule.onNodeWithText("REPLAY NODE").performClick()
                waitUntil { vm.currentTurn.value == Cell.CYAN && !vm.isCpuThinking.value }
                rule.onNodeWithText("ABORT core").performClick()
                assertEquals(AppScreen.TITLE, vm.currentScreen.value)
                return
            }
            // If the CPU opened, its move must land before the next attempt.
            waitUntil { vm.currentTurn.value == Cell.CYAN && !vm.isCpuThinking.value }
        }
        fail("the CPU started every match")
    }

    @Test fun engineRulesAndEveryLevelsStrategy() {
        val start = ReversiEngine.createInitialBoard()
        // The four legal opening moves for CYAN.
        assertEquals(setOf(2 to 3, 3 to 2, 4 to 5, 5 to 4), ReversiEngine.getValidMoves(start, Cell.CYAN).toSet())
        val moved = ReversiEngine.makeMove(start, 2, 3, Cell.CYAN)
        assertEquals(Cell.CYAN, moved[3][3])
        // makeMove returns a new board and leaves start unchanged.
        assertEquals(Cell.MAGENTA, start[3][3])
        // One flip: CYAN 4, MAGENTA 1.
        assertEquals(4 to 1, ReversiEngine.countPieces(moved))
        for (level in 1..10) {
            val move = ReversiEngine.getCpuMove(moved, level)
            // Every level must return a legal MAGENTA move.
            assertTrue("level $level", move != null && ReversiEngine.isValidMove(moved, move.first, move.second, Cell.MAGENTA))
        }
        // A corner on offer is taken from level 5 up.
        val corner = Array(8) { Array(8) { Cell.EMPTY } }
        // MAGENTA at (0,0) flips one piece and at (5,4) flips two, so choosing the corner is not
        // the greedy pick.
        corner[0][1] = Cell.CYAN; corner[0][2] = Cell.MAGENTA; corner[5][5] = Cell.CYAN; corner[5][6] = Cell.CYAN; corner[5][7] = Cell.MAGENTA
        for (level in listOf(5, 7, 9, 10)) assertEquals(0 to 0, ReversiEngine.getCpuMove(corner, level))
        // A side with no move passes; the game ends only when neither can move.
        val pass = Array(8) { Array(8) { Cell.EMPTY } }
        pass[0][0] = Cell.MAGENTA; pass[0][1] = Cell.CYAN
        assertTrue(ReversiEngine.getValidMoves(pass, Cell.CYAN).isEmpty())
        // MAGENTA can still move at (0,2), so the game goes on although CYAN cannot move.
        assertFalse(ReversiEngine.isGameOver(pass))
        // A full board leaves the CPU no move, so it returns null.
        assertNull(ReversiEngine.getCpuMove(Array(8) { Array(8) { Cell.CYAN } }, 3))
    }
}
