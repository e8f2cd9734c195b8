/*
 * Runs a brick breaker game. A rules class holds the ball, paddle, bricks, score and lives in
 * fixed field units and advances them one frame per step call. A composable drives that step from
 * a 16 ms coroutine loop and draws the result scaled to the canvas. Because the rules' fields are
 * plain vars, the composable bumps a counter after each step to get a redraw. Restarting replaces
 * the rules object, which restarts the loop.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.audio.CyberSoundManager
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import kotlinx.coroutines.delay
import kotlin.math.abs

/** Brick breaker rules in a 300 x 400 field; one step is one ~16 ms frame. */
class BrickBreakerRules {
    companion object {
        const val W = 300f
        const val H = 400f
        const val COLS = 10
        const val BRICK_W = 30f
        const val BRICK_H = 12f
        const val TOP = 40f
        const val PADDLE_Y = 370f
        const val PADDLE_W = 50f
        const val R = 4f
        /**
         * A replaceable factory that builds five rows of ten bricks, where indices 0..19 get 2
         * instead of 1, plus two obstacle blocks in row 7 at columns 2 and 7. It is called at
         * start and again each time a board is cleared.
         */
        var layout: () -> List<ReversiBlock> = {
            List(5 * COLS) { ReversiBlock(it / COLS, it % COLS, if (it < 2 * COLS) 2 else 1) } +
                listOf(ReversiBlock(7, 2, 1, isObstacle = true), ReversiBlock(7, 7, 1, isObstacle = true))
        }
    }

    val bricks = mutableListOf<ReversiBlock>()
    var paddleX = W / 2
    var x = 0f
    var y = 0f
    var vx = 0f
    var vy = 0f
    var score = 0
    var lives = 3
    var over = false

    init { bricks.addAll(layout()); serve() }

    fun brickX(b: ReversiBlock) = b.c * BRICK_W
    fun brickY(b: ReversiBlock) = TOP + b.r * (BRICK_H + 2f)

    fun serve() { x = paddleX; y = PADDLE_Y - R - 1f; vx = 2f; vy = -4f }

    /**
     * Keeps the whole 50-wide paddle inside the field, so paddleX stays in 25..275.
     */
    fun move(dx: Float) { if (!over) paddleX = (paddleX + dx).coerceIn(PADDLE_W / 2, W - PADDLE_W / 2) }

    fun step() {
        if (over) return
        // The position before this frame's move is used to tell side hits from top or bottom hits,
        // and to back the ball out of a brick.
        val px = x
        val py = y
        x += vx; y += vy
        // abs rather than negation keeps the ball heading inward even if it was already turning
        // back. There is no bottom wall.
        if (x < R) { x = R; vx = abs(vx) }
        if (x > W - R) { x = W - R; vx = -abs(vx) }
        if (y < R) { y = R; vy = abs(vy) }
        // Boxes are widened by the radius, so touching counts. Only the first match is handled, so
        // at most one brick is hit per frame.
        val b = bricks.firstOrNull { x in brickX(it) - R..brickX(it) + BRICK_W + R && y in brickY(it) - R..brickY(it) + BRICK_H + R }
        if (b != null) {
            // If the previous x lay outside the widened span, the ball came in from a side and vx
            // flips. Otherwise it came from above or below and vy flips.
            if (px < brickX(b) - R || px > brickX(b) + BRICK_W + R) vx = -vx else vy = -vy
            x = px; y = py
            hit(b)
        }
        // Only a falling ball bounces. It must be within the paddle's 8-unit height plus the
        // radius, and up to 29 units either side of centre.
        if (vy > 0 && y + R >= PADDLE_Y && y - R <= PADDLE_Y + 8f && abs(x - paddleX) <= PADDLE_W / 2 + R) {
            vy = -abs(vy)
            // The new angle comes from where the ball lands: 20 units right of centre gives 20 /
            // 25 * 3 = 2.4, and dead centre sends it straight up.
            vx = ((x - paddleX) / (PADDLE_W / 2) * 3f).coerceIn(-3.5f, 3.5f)
            y = PADDLE_Y - R
            CyberSoundManager.playTap()
        }
        // The ball is lost once it is wholly past the bottom edge. The new serve starts from the
        // paddle's current position.
        if (y - R > H) {
            lives--
            if (lives <= 0) over = true else serve()
        }
        // Obstacles never break, so the board counts as cleared when only they remain. Score and
        // lives carry over to the fresh layout.
        if (bricks.none { !it.isObstacle }) { bricks.clear(); bricks.addAll(layout()); serve() }
    }

    fun hit(b: ReversiBlock) {
        if (b.isObstacle) { CyberSoundManager.playFlipped(); return }
        b.hp--
        CyberSoundManager.playBumperHit()
        // A brick built with 2 needs two hits and scores 10 only on the second.
        if (b.hp <= 0) { bricks.remove(b); score += 10 }
    }
}

@Composable
fun BrickBreakerGame(onBackToLobby: () -> Unit) {
    var game by remember { mutableStateOf(BrickBreakerRules()) }
    var version by remember { mutableIntStateOf(0) }
    // Keyed on the rules instance, so a restart cancels the old loop and starts a new one. The
    // game-over sound plays only when the loop ends by losing.
    LaunchedEffect(game) {
        while (!game.over) {
            delay(16)
            game.step()
            version++
        }
        CyberSoundManager.playGameOverSound()
    }
    // Reading the counter here subscribes the screen to every frame, so score, lives and the
    // overlay follow the plain-var state.
    version
    // A one-slot array written during drawing and read by the drag handler, so drags use the
    // latest pixels-per-unit without restarting gesture detection. It holds 1 until the first
    // draw.
    val scale = remember { floatArrayOf(1f) }
    Column(
        Modifier.fillMaxSize().background(CyberBlack).retroScanlines().padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("SCORE: ${game.score}", color = CyberCyan, fontWeight = FontWeight.Bold)
            Text("LIVES: ${game.lives}", color = CyberMagenta, fontWeight = FontWeight.Bold)
            Button(onClick = onBackToLobby) { Text("LOBBY") }
        }
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            Canvas(
                Modifier.aspectRatio(BrickBreakerRules.W / BrickBreakerRules.H).neonBorder(CyberMagenta)
                    .pointerInput(game) { detectHorizontalDragGestures { _, dx -> game.move(dx / scale[0]) } }
            ) {
                val s = size.width / BrickBreakerRules.W
                scale[0] = s
                version
                game.bricks.forEach { b ->
                    val color = when { b.isObstacle -> CyberGray; b.hp > 1 -> CyberYellow; else -> CyberGreen }
                    drawRect(color, Offset((game.brickX(b) + 1f) * s, game.brickY(b) * s), Size((BrickBreakerRules.BRICK_W - 2f) * s, BrickBreakerRules.BRICK_H * s))
                }
                drawRect(CyberCyan, Offset((game.paddleX - BrickBreakerRules.PADDLE_W / 2) * s, BrickBreakerRules.PADDLE_Y * s), Size(BrickBreakerRules.PADDLE_W * s, 8f * s))
                drawCircle(CyberWhite, BrickBreakerRules.R * s, Offset(game.x * s, game.y * s))
            }
            if (game.over) Text("GAME OVER", color = CyberYellow, fontSize = 32.sp, fontWeight = FontWeight.Black)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Button moves bump the counter so the paddle redraws at once rather than on the next
            // frame.
            Button({ game.move(-20f); version++ }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("LEFT") }
            Button({ game.move(20f); version++ }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("RIGHT") }
            Button({ game = BrickBreakerRules(); version = 0 }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("RESTART") }
        }
    }
}
