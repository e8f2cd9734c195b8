/*
 * Runs a fixed-shooter game. InvadersRules keeps a 5 by 8 formation, one player shot and a list of
 * enemy bullets in a 300 by 400 field, and InvadersGame steps it every 16 ms, draws it, and passes
 * taps, drags and buttons to it. Each step marches the formation on every tenth frame, moves the
 * shot and tests it for hits, and may fire an enemy bullet. It then moves the bullets and checks
 * lives and how deep the formation has come. None of the rules' fields are observable, so the
 * composable bumps a version counter after each step and each button press, and reads that counter
 * to recompose and redraw.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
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
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Invaders rules in a 300 x 400 field; one step is one ~16 ms frame. */
class InvadersRules(private val random: Random = InvadersRules.random) {
    companion object {
        /**
         * The constructor default reads this at construction time. Assigning it beforehand changes
         * the random source for every later instance built without an argument.
         */
        var random: Random = Random.Default
        const val W = 300f
        const val H = 400f
        const val SHIP_Y = 370f
        const val SHIP_W = 24f
        const val INV_W = 22f
        const val INV_H = 14f
        const val GAP_X = 30f
        const val GAP_Y = 24f
    }

    /**
     * Each living invader as (row, column). Its position is derived from the formation offset and
     * is never stored.
     */
    val alive = mutableSetOf<Pair<Int, Int>>()
    var ox = 0f
    var oy = 0f
    /**
     * +1 marches right and -1 marches left.
     */
    var dir = 1
    var shipX = W / 2
    /**
     * At most one player shot is in flight; while it is null, fire() may shoot again.
     */
    var shot: Offset? = null
    val bullets = mutableListOf<EnemyBullet>()
    var score = 0
    var lives = 3
    var over = false
    private var frame = 0

    init { newFormation() }

    fun newFormation() {
        alive.clear()
        for (r in 0 until 5) for (c in 0 until 8) alive.add(r to c)
        // A new formation also returns to its starting offset and marches right.
        ox = 40f; oy = 40f; dir = 1
    }

    fun invX(c: Int) = ox + c * GAP_X
    fun invY(r: Int) = oy + r * GAP_Y

    /**
     * The ship centre is clamped to [12, 288], which keeps its 24-unit body inside the 300-unit
     * field.
     */
    fun move(dx: Float) { if (!over) shipX = (shipX + dx).coerceIn(SHIP_W / 2, W - SHIP_W / 2) }

    fun fire() {
        if (!over && shot == null) { shot = Offset(shipX, SHIP_Y - 8f); CyberSoundManager.playTap() }
    }

    fun step() {
        if (over) return
        frame++
        if (frame % 10 == 0 && alive.isNotEmpty()) march()
        shot?.let { s ->
            val n = Offset(s.x, s.y - 8f)
            // Each invader's hit box extends 8 units below it, the shot's length, so a shot whose
            // top is just under an invader still hits. Only the first match is removed.
            val hit = alive.firstOrNull { (r, c) -> n.x in invX(c)..invX(c) + INV_W && n.y in invY(r)..invY(r) + INV_H + 8f }
            shot = when {
                hit != null -> { alive.remove(hit); score += 10; CyberSoundManager.playBumperHit(); null }
                n.y < 0f -> null
                else -> n
            }
        }
        // A 2% chance per frame gives about one enemy bullet every 50 frames.
        if (alive.isNotEmpty() && random.nextFloat() < 0.02f) {
            // The random invader only chooses the column. The shooter is that column's lowest
            // living invader (largest row), so the bullet starts below every invader in its
            // column.
            val (r, c) = alive.random(random).let { (_, c) -> alive.filter { it.second == c }.maxBy { it.first } }
            bullets.add(EnemyBullet(invX(c) + INV_W / 2, invY(r) + INV_H, 0f, 3f))
        }
        val iter = bullets.iterator()
        while (iter.hasNext()) {
            val b = iter.next()
            b.x += b.vx; b.y += b.vy
            // A bullet hits when its y is between 6 above and 10 below SHIP_Y and its x is within
            // half the ship width of the ship centre.
            if (b.y in SHIP_Y - 6f..SHIP_Y + 10f && kotlin.math.abs(b.x - shipX) <= SHIP_W / 2) {
                iter.remove(); lives--
                CyberSoundManager.playFlipped()
                // Returning here skips the remaining bullets and the wave checks for this frame.
                if (lives <= 0) { over = true; return }
            } else if (b.y > H) iter.remove()
        }
        // Clearing a wave brings a fresh formation and removes all enemy bullets; score and lives
        // carry over.
        if (alive.isEmpty()) { newFormation(); bullets.clear() }
        // The game also ends once any invader's bottom reaches SHIP_Y - 6, which is 364.
        if (alive.any { (r, _) -> invY(r) + INV_H >= SHIP_Y - 6f }) over = true
    }

    /**
     * Moves the formation 8 units along dir. If a living invader would leave the field, the move
     * is undone, the direction is reversed and the formation drops 16 units. From ox 40 the right
     * edge is ox + 7 * 30 + 22 = ox + 232, so three marches reach 296. The fourth would reach 304
     * and bounces with ox at 64. Only living columns count, so clearing the outer columns widens
     * the sweep.
     */
    private fun march() {
        ox += dir * 8f
        val minX = alive.minOf { invX(it.second) }
        val maxX = alive.maxOf { invX(it.second) } + INV_W
        if (minX < 0f || maxX > W) { ox -= dir * 8f; dir = -dir; oy += 16f }
    }
}

@Composable
fun InvadersGame(onBackToLobby: () -> Unit) {
    var game by remember { mutableStateOf(InvadersRules()) }
    // Bumped after each step and each input, so code that reads it recomposes and redraws when the
    // rules change.
    var version by remember { mutableIntStateOf(0) }
    LaunchedEffect(game) {
        while (!game.over) {
            delay(16)
            game.step()
            version++
        }
        // Reached only when the loop ends because over is true. Cancellation by RESTART or by
        // leaving the screen happens at delay first.
        CyberSoundManager.playGameOverSound()
    }
    // Reading version here makes the whole screen, including the score and lives text, recompose
    // on each bump.
    version
    // Holds the last draw scale so the drag handler can read it. It is a plain array, so writing
    // it causes no recomposition.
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
            // The aspect ratio matches 300:400, so one scale fits both axes. Drag deltas arrive in
            // pixels and are divided by the last scale to get field units.
            Canvas(
                Modifier.aspectRatio(InvadersRules.W / InvadersRules.H).neonBorder(CyberCyan)
                    .pointerInput(game) { detectTapGestures { game.fire() } }
                    .pointerInput(game) { detectHorizontalDragGestures { _, dx -> game.move(dx / scale[0]) } }
            ) {
                val s = size.width / InvadersRules.W
                scale[0] = s
                // Reading version subscribes the draw block to every change.
                version
                game.alive.forEach { (r, c) ->
                    drawRect(CyberGreen, Offset(game.invX(c) * s, game.invY(r) * s), Size(InvadersRules.INV_W * s, InvadersRules.INV_H * s))
                }
                drawRect(CyberCyan, Offset((game.shipX - InvadersRules.SHIP_W / 2) * s, InvadersRules.SHIP_Y * s), Size(InvadersRules.SHIP_W * s, 8f * s))
                game.shot?.let { drawRect(CyberWhite, Offset((it.x - 1f) * s, it.y * s), Size(2f * s, 8f * s)) }
                game.bullets.forEach { drawCircle(CyberMagenta, 3f * s, Offset(it.x * s, it.y * s)) }
            }
            if (game.over) Text("GAME OVER", color = CyberYellow, fontSize = 32.sp, fontWeight = FontWeight.Black)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Each press moves the ship 12 field units and bumps version, since Compose cannot see
            // the change in the rules object otherwise.
            Button({ game.move(-12f); version++ }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("LEFT") }
            Button({ game.fire(); version++ }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("FIRE") }
            Button({ game.move(12f); version++ }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("RIGHT") }
            // A new rules object rekeys the frame loop and both pointer handlers.
            Button({ game = InvadersRules(); version = 0 }, Modifier.weight(1f), contentPadding = PaddingValues(4.dp)) { Text("RESTART") }
        }
    }
}
