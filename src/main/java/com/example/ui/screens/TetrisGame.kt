/*
 * Runs a falling-block game: TetrisRules owns the well and the active piece, and TetrisGame drives
 * and draws it. None of the rules' fields are Compose state, so every call that changes them is
 * followed by incrementing version, which the composable body and the canvas both read. A
 * coroutine keyed on the game calls tick every 500 ms until over, then plays the game-over sound.
 * RESTART replaces the game, which cancels the old loop inside its delay, so that sound does not
 * play on a restart. The active piece is a list of cell offsets placed at px, py; locking copies
 * it into the board and spawns the next.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.audio.CyberSoundManager
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Tetris rules: a 10 x 20 well; board cells hold 0 (empty) or piece kind + 1. */
class TetrisRules(private val next: () -> Int = nextPiece) {
    companion object {
        const val COLS = 10
        const val ROWS = 20
        /**
         * A shared, replaceable source of piece kinds 0..6; the constructor's default reads it
         * once, when each game is created.
         */
        var nextPiece: () -> Int = { Random.nextInt(7) }
        // O, I, T, S, Z, J, L as cells in an n x n box (n = 2, 4, 3 ...).
        val SHAPES: List<List<Pair<Int, Int>>> = listOf(
            listOf(0 to 0, 1 to 0, 0 to 1, 1 to 1),
            listOf(0 to 1, 1 to 1, 2 to 1, 3 to 1),
            listOf(1 to 0, 0 to 1, 1 to 1, 2 to 1),
            listOf(1 to 0, 2 to 0, 0 to 1, 1 to 1),
            listOf(0 to 0, 1 to 0, 1 to 1, 2 to 1),
            listOf(0 to 0, 0 to 1, 1 to 1, 2 to 1),
            listOf(2 to 0, 0 to 1, 1 to 1, 2 to 1)
        )
        /**
         * The side of each kind's rotation box, in SHAPES order; rotate and spawn both index it by
         * kind.
         */
        val BOX = listOf(2, 4, 3, 3, 3, 3, 3)
    }

    /**
     * Row 0 is the top; lock replaces the whole array rather than editing rows in place.
     */
    var board = Array(ROWS) { IntArray(COLS) }
    var kind = 0
    var cells = SHAPES[0]
    var px = 0
    var py = 0
    var score = 0
    var over = false

    init { spawn() }

    /**
     * True only if every cell lands inside the well on an empty board cell. There is no room above
     * row 0, so a piece can never hang partly off the top.
     */
    fun fits(cs: List<Pair<Int, Int>>, x: Int, y: Int) = cs.all { (cx, cy) ->
        x + cx in 0 until COLS && y + cy in 0 until ROWS && board[y + cy][x + cx] == 0
    }

    fun left() { if (!over && fits(cells, px - 1, py)) px-- }
    fun right() { if (!over && fits(cells, px + 1, py)) px++ }

    fun rotate() {
        if (over) return
        val n = BOX[kind]
        // Maps each cell (x, y) to (n - 1 - y, x) inside the box, which turns the piece clockwise
        // with y pointing down; the T cell (1, 0) goes to (2, 1). The O box has n 2 and maps onto
        // itself.
        val r = cells.map { (x, y) -> (n - 1 - y) to x }
        // Tries the turned piece in place, then shifted 1 left, 1 right, 2 left and 2 right,
        // keeping the first that fits. If none fits, the piece stays as it was.
        for (k in listOf(0, -1, 1, -2, 2)) if (fits(r, px + k, py)) { cells = r; px += k; return }
    }

    fun drop() {
        if (over) return
        // The piece falls as far as it fits and then locks at once, without waiting for a tick.
        while (fits(cells, px, py + 1)) py++
        lock()
    }

    fun tick() {
        if (over) return
        if (fits(cells, px, py + 1)) py++ else lock()
    }

    private fun lock() {
        // Cells are stored as kind + 1, so 0 can mean empty.
        cells.forEach { (cx, cy) -> board[py + cy][px + cx] = kind + 1 }
        // Rows with no empty cell are dropped, and the rest keep their order with empty rows added
        // on top. cleared is therefore the number of full rows.
        val kept = board.filter { row -> row.any { it == 0 } }
        val cleared = ROWS - kept.size
        board = (List(cleared) { IntArray(COLS) } + kept).toTypedArray()
        // A piece spans at most four rows, and earlier locks already removed any full rows, so
        // cleared is 0..4; clearing two rows adds 300.
        score += listOf(0, 100, 300, 500, 800)[cleared]
        if (cleared > 0) CyberSoundManager.playWinSound() else CyberSoundManager.playTap()
        spawn()
    }

    private fun spawn() {
        kind = next()
        cells = SHAPES[kind]
        px = (COLS - BOX[kind]) / 2
        py = 0
        // The new piece is tested against the board after clearing; if it overlaps, the game ends
        // with the piece left unplaced.
        if (!fits(cells, px, py)) over = true
    }
}

@Composable
fun TetrisGame(onBackToLobby: () -> Unit) {
    var game by remember { mutableStateOf(TetrisRules()) }
    var version by remember { mutableIntStateOf(0) }
    LaunchedEffect(game) {
        while (!game.over) {
            delay(500)
            game.tick()
            version++
        }
        CyberSoundManager.playGameOverSound()
    }
    // Read here so the score text recomposes whenever version changes.
    version
    // Indexed by board value minus one, which gives one colour per kind in SHAPES order.
    val colors = listOf(CyberYellow, CyberCyan, CyberPurple, CyberGreen, CyberMagenta, CyberWhite, CyberYellow.copy(red = 1f, green = 0.6f))
    Column(
        Modifier.fillMaxSize().background(CyberBlack).retroScanlines().padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("SCORE: ${game.score}", color = CyberCyan, fontWeight = FontWeight.Bold)
            Button(onClick = { game = TetrisRules(); version = 0 }) { Text("RESTART") }
            Button(onClick = onBackToLobby) { Text("LOBBY") }
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The 1:2 aspect ratio makes width / 10 equal height / 20, so one cell size s serves
            // both axes.
            Canvas(Modifier.aspectRatio(TetrisRules.COLS.toFloat() / TetrisRules.ROWS).neonBorder(CyberPurple)) {
                val s = size.width / TetrisRules.COLS
                version
                fun cell(x: Int, y: Int, v: Int) =
                    drawRect(colors[v - 1], Offset(x * s + 1f, y * s + 1f), Size(s - 2f, s - 2f))
                game.board.forEachIndexed { y, row -> row.forEachIndexed { x, v -> if (v > 0) cell(x, y, v) } }
                // Skipped once over is set, because the failed spawn overlaps the board.
                if (!game.over) game.cells.forEach { (cx, cy) -> cell(game.px + cx, game.py + cy, game.kind + 1) }
            }
            if (game.over) Text("GAME OVER", color = CyberYellow, fontSize = 32.sp, fontWeight = FontWeight.Black)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            Button({ game.left(); version++ }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("LEFT") }
            Button({ game.rotate(); version++ }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("ROTATE") }
            Button({ game.right(); version++ }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("RIGHT") }
            Button({ game.drop(); version++ }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("DROP") }
        }
    }
}
