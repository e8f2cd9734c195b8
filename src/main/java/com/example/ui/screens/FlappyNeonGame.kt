/*
 * Runs a side-scrolling game where a craft flaps through gates: FlappyNeonState holds the physics
 * and scoring, and FlappyNeonGame steps it in a frame loop, draws it on a Canvas and passes taps
 * and buttons to it. Each step applies gravity, scrolls the view 4 units and spawns a gate every
 * 75 steps. It then tests contact with gates, stars and the world edges. Positions and lists are
 * plain fields, so the screen redraws only because the Canvas reads the observable tick, which
 * step increments. RESTART swaps in a new state object, which rekeys both the frame loop and the
 * tap handler.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.draw.clipToBounds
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
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import kotlinx.coroutines.delay
import kotlin.math.hypot
import kotlin.random.Random

/**
 * World is 1000 units tall; gates and stars keep fixed world x and the view scrolls past them.
 * The craft stays at CRAFT_X on screen, so its world x is scroll + CRAFT_X.
 */
class FlappyNeonState(private val random: Random = Random.Default) {
    /**
     * Vertical position of the craft centre in world units; y grows downward, so a negative vy
     * moves the craft up.
     */
    var y = 430f
    var vy = 0f
    /**
     * World x of the view's left edge; each gate and star is drawn at its own x minus this value.
     */
    var scroll = 0f
    val gates = mutableListOf<CircuitGate>()
    val stars = mutableListOf<CircuitStar>()
    /**
     * score, gameOver and tick are snapshot state that the score text, the GAME OVER overlay and
     * the Canvas observe; the fields above are plain.
     */
    var score by mutableIntStateOf(0)
    var gameOver by mutableStateOf(false)
    var tick by mutableIntStateOf(0)

    val craftX get() = scroll + CRAFT_X

    fun flap() {
        if (gameOver) return
        // A flap replaces the current velocity. Gravity then adds 0.5 per step, so the rise lasts
        // 15 steps and climbs 7.5 + 7 + ... + 0.5 = 60 units.
        vy = -8f
        CyberSoundManager.playTap()
    }

    fun step() {
        if (gameOver) return
        // The check runs before the increment, so the very first step spawns a gate. After that a
        // gate arrives every 75 steps, 300 units apart at 4 units per step.
        if (tick % 75 == 0) spawn()
        tick++
        vy += 0.5f
        y += vy
        scroll += 4f
        val cx = craftX
        for (g in gates) {
            // Box test: the craft's x span [cx - R, cx + R] overlaps the gate while its y span
            // reaches past the gap's top or bottom edge.
            if (cx + R > g.x && cx - R < g.x + GATE_W && (y - R < g.topY || y + R > g.bottomY)) gameOver = true
            // A gate scores once, when its right edge is wholly behind the craft's left edge;
            // passed stops it from scoring again.
            if (!g.passed && g.x + GATE_W < cx - R) {
                g.passed = true
                score++
            }
        }
        for (s in stars) {
            if (!s.collected && hypot(s.x - cx, s.y - y) < R + STAR_R) {
                s.collected = true
                score += STAR_BONUS
                CyberSoundManager.playBumperHit()
            }
        }
        // Touching either edge of the 1000-unit world ends the game as well.
        if (y - R <= 0f || y + R >= HEIGHT) gameOver = true
        // Items are dropped once they are left of the view: a gate when its right edge passes
        // scroll, a star when its centre does.
        gates.removeAll { it.x + GATE_W < scroll }
        stars.removeAll { it.x < scroll }
        // Later calls return at the top once gameOver is set, so the sound plays only on the step
        // that ended the game.
        if (gameOver) CyberSoundManager.playGameOverSound()
    }

    private fun spawn() {
        val x = scroll + 1050f
        // The gap top falls in [150, 320), so its bottom (top + 320) falls in [470, 640).
        val top = 150f + random.nextFloat() * 170f
        gates += CircuitGate(x, top, top + GAP)
        // The star sits 105 units before the new gate, midway between the previous gate's right
        // edge (x - 300 + 90) and this one. The spawn at tick 0 gets no star.
        if (tick > 0) stars += CircuitStar(x - 105f, 250f + random.nextFloat() * 500f)
    }

    companion object {
        const val HEIGHT = 1000f
        const val CRAFT_X = 250f
        const val R = 18f
        const val GATE_W = 90f
        const val GAP = 320f
        const val STAR_R = 16f
        const val STAR_BONUS = 5
    }
}

@Composable
fun FlappyNeonGame(onBackToLobby: () -> Unit) {
    var state by remember { mutableStateOf(FlappyNeonState()) }
    // Keyed on the state object, so assigning a fresh one on RESTART cancels this loop and starts
    // a new one. The loop ends on its own once gameOver is true.
    LaunchedEffect(state) {
        while (!state.gameOver) {
            // Each pass waits about 16 ms, which gives roughly 60 steps per second.
            delay(16)
            state.step()
        }
    }
    Column(Modifier.fillMaxSize().background(CyberBlack).retroScanlines().padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("SCORE: ${state.score}", color = CyberCyan, fontWeight = FontWeight.Bold)
            Button(onClick = onBackToLobby) { Text("LOBBY") }
        }
        Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 6.dp).neonBorder(CyberGreen)) {
            Canvas(Modifier.fillMaxSize().clipToBounds().pointerInput(state) { detectTapGestures { state.flap() } }) {
                // Reading tick subscribes this draw block to every step, because positions and
                // lists are not observable.
                state.tick
                // One scale serves both axes, so the world fills the canvas height and a wider
                // canvas shows more of the track ahead.
                val s = size.height / FlappyNeonState.HEIGHT
                val gw = FlappyNeonState.GATE_W * s
                state.gates.forEach {
                    val x = (it.x - state.scroll) * s
                    drawRect(CyberPurple, Offset(x, 0f), Size(gw, it.topY * s))
                    drawRect(CyberPurple, Offset(x, it.bottomY * s), Size(gw, size.height - it.bottomY * s))
                    // The green 6 px caps mark the gap edges and are not scaled.
                    drawRect(CyberGreen, Offset(x, it.topY * s - 6f), Size(gw, 6f))
                    drawRect(CyberGreen, Offset(x, it.bottomY * s), Size(gw, 6f))
                }
                state.stars.filter { !it.collected }.forEach {
                    drawCircle(CyberYellow, FlappyNeonState.STAR_R * s, Offset((it.x - state.scroll) * s, it.y * s))
                }
                drawCircle(CyberCyan, FlappyNeonState.R * s, Offset(FlappyNeonState.CRAFT_X * s, state.y * s))
            }
            if (state.gameOver) {
                Text("GAME OVER", Modifier.align(Alignment.Center), CyberMagenta, 32.sp, fontWeight = FontWeight.Black)
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
            val colors = ButtonDefaults.buttonColors(containerColor = CyberPurple)
            Button(onClick = { state.flap() }, Modifier.weight(1f), colors = colors) { Text("FLAP") }
            Button(onClick = { state = FlappyNeonState() }, Modifier.weight(1f), colors = colors) { Text("RESTART") }
        }
    }
}
