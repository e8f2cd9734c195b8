/*
 * Runs an endless runner. NeonRunnerState moves obstacles left toward a runner fixed at x 60 and
 * handles jumping, a particle trail and crash detection, while NeonRunnerGame steps it every 16 ms
 * and draws it. Only score and over are observable. Obstacles, height and particles are plain
 * fields, so the screen bumps a tick counter after each step and the Canvas reads it to redraw.
 * Speed rises each step up to a cap, which shortens the time between obstacles. The default seed
 * is 7, so every run, including one after RESTART, meets the same sequence of gaps.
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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.audio.CyberSoundManager
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Runner rules in world units: a 400 x 300 track, ground at y 240; one step is one 16 ms frame. */
class NeonRunnerState(seed: Int = 7) {
    private val rnd = Random(seed)
    var score by mutableIntStateOf(0)
    var over by mutableStateOf(false)
    /**
     * Runner height above the ground. Positive values go up, the opposite of canvas y; vy uses the
     * same sign.
     */
    var height = 0f
    var vy = 0f
    var speed = START_SPEED
    var distance = 0f
    /**
     * How far in from the right edge the last obstacle must travel before the next one spawns.
     */
    var nextGap = 220f
    /**
     * Each obstacle is stored only as the world x of its left edge.
     */
    val obstacles = mutableListOf<Float>()
    val particles = mutableListOf<RunnerParticle>()

    fun jump() {
        // A jump needs the runner on the ground; a press in mid-air is ignored.
        if (over || height > 0f) return
        vy = JUMP_V
        CyberSoundManager.playTap()
    }

    fun step() {
        if (over) return
        // On the ground with no velocity, the physics is skipped. A jump at 12 with gravity 0.8
        // gives a height after k steps of 12k - 0.4k(k - 1). That peaks at 96 after 15 steps and
        // returns to 0 on step 31.
        if (vy != 0f || height > 0f) {
            height += vy
            vy -= GRAVITY
            if (height <= 0f) { height = 0f; vy = 0f }
        }
        for (i in obstacles.indices) obstacles[i] -= speed
        // An obstacle is dropped once its right edge passes x 0.
        obstacles.removeAll { it + OBS_W < 0f }
        // A new obstacle enters at the right edge once the last one has moved nextGap units in,
        // and then a new gap in [180, 320) is drawn.
        if (obstacles.isEmpty() || obstacles.last() < W - nextGap) {
            obstacles.add(W)
            nextGap = 180f + rnd.nextFloat() * 140f
        }
        distance += speed
        // Score is distance divided by ten and truncated. At the starting speed of 4, that is one
        // point every 2.5 steps.
        score = (distance / 10f).toInt()
        // Speed grows by 0.003 per step from 4 and reaches the cap of 12 after about 2667 steps,
        // roughly 43 s.
        speed = (speed + 0.003f).coerceAtMost(MAX_SPEED)
        // Trail particles drift left at the current speed and fade by 0.08 per step, so each one
        // lasts 13 steps.
        for (i in particles.indices) particles[i] = particles[i].let { it.copy(x = it.x - speed, alpha = it.alpha - 0.08f) }
        particles.removeAll { it.alpha <= 0f }
        // Each step adds one trail particle at the runner's centre.
        particles.add(RunnerParticle(RX, GROUND - height - RS / 2, 1f, CyberCyan))
        // A hit needs the runner's x span [60, 84] to overlap [x, x + 20] while its height is
        // below the 30-unit obstacle top.
        if (obstacles.any { it < RX + RS && it + OBS_W > RX && height < OBS_H }) {
            over = true
            // The burst is added once and never stepped, because step returns at the top when over
            // is true, so it stays frozen on screen.
            repeat(24) {
                val c = if (it % 2 == 0) CyberMagenta else CyberYellow
                particles.add(RunnerParticle(RX + rnd.nextFloat() * 60f - 18f, GROUND - height - rnd.nextFloat() * 50f, 1f, c))
            }
            CyberSoundManager.playGameOverSound()
        }
    }

    companion object {
        const val W = 400f
        const val H = 300f
        const val GROUND = 240f
        const val RX = 60f
        const val RS = 24f
        const val OBS_W = 20f
        const val OBS_H = 30f
        const val JUMP_V = 12f
        const val GRAVITY = 0.8f
        const val START_SPEED = 4f
        const val MAX_SPEED = 12f
    }
}

@Composable
fun NeonRunnerGame(onBackToLobby: () -> Unit) {
    var s by remember { mutableStateOf(NeonRunnerState()) }
    var tick by remember { mutableIntStateOf(0) }
    // Keyed on the state, so RESTART cancels this loop and starts one for the new object. The loop
    // ends on its own after a crash.
    LaunchedEffect(s) {
        while (!s.over) {
            delay(16)
            s.step()
            tick++
        }
    }
    Column(
        Modifier.fillMaxSize().background(CyberBlack).statusBarsPadding().navigationBarsPadding()
            .retroScanlines().padding(8.dp)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text("SCORE: ${s.score}", color = CyberCyan, fontWeight = FontWeight.Bold)
            Button(onClick = onBackToLobby) { Text("LOBBY") }
        }
        Box(Modifier.fillMaxWidth().weight(1f).neonBorder(CyberMagenta)) {
            Canvas(Modifier.fillMaxSize().testTag("neonRunnerCanvas").pointerInput(s) { detectTapGestures { s.jump() } }) {
                // Reading tick makes the Canvas redraw after each step.
                tick
                // The axes scale separately, so the track stretches to fill the box; particle
                // radius follows sx only.
                val sx = size.width / NeonRunnerState.W
                val sy = size.height / NeonRunnerState.H
                drawLine(CyberMagenta, Offset(0f, NeonRunnerState.GROUND * sy), Offset(size.width, NeonRunnerState.GROUND * sy), 4f)
                s.particles.forEach { drawCircle(it.color.copy(alpha = it.alpha.coerceIn(0f, 1f)), 4f * sx, Offset(it.x * sx, it.y * sy)) }
                s.obstacles.forEach {
                    drawRect(CyberYellow, Offset(it * sx, (NeonRunnerState.GROUND - NeonRunnerState.OBS_H) * sy),
                        Size(NeonRunnerState.OBS_W * sx, NeonRunnerState.OBS_H * sy))
                }
                // The runner box is hidden after a crash, which leaves the burst visible. Its top
                // is GROUND - height - RS, so at height 0 its bottom rests on the ground line.
                if (!s.over) drawRect(CyberGreen, Offset(NeonRunnerState.RX * sx, (NeonRunnerState.GROUND - s.height - NeonRunnerState.RS) * sy),
                    Size(NeonRunnerState.RS * sx, NeonRunnerState.RS * sy))
            }
            if (s.over) Text("GAME OVER", Modifier.align(Alignment.Center), color = CyberMagenta, fontSize = 28.sp, fontWeight = FontWeight.Black)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            Button(onClick = { s.jump() }) { Text("JUMP") }
            // A fresh default state starts again with the same seed and the starting speed.
            Button(onClick = { s = NeonRunnerState() }) { Text("RESTART") }
        }
    }
}
