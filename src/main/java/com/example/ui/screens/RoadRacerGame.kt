/*
 * Runs a three-lane dodging game: RoadRacerState holds the rules, and RoadRacerGame drives and
 * draws them. A coroutine calls step about every 16 ms until over is set, and each time bumps a
 * tick counter that the canvas reads so it redraws. LEFT and RIGHT call steer between frames.
 * RESTART swaps in a fresh state, which restarts the loop because the effect is keyed on it.
 * Positions are kept in fixed road units and are scaled to the canvas only when drawing.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.audio.CyberSoundManager
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import kotlinx.coroutines.delay
import kotlin.random.Random

/** Racer rules on a 300 x 600 road of three lanes; one step is one 16 ms frame. */
class RoadRacerState(seed: Int = 11) {
    /**
     * Seeded with a constant by default, and RESTART builds a state with that default, so every
     * game draws the same sequence of lanes.
     */
    private val rnd = Random(seed)
    var score by mutableIntStateOf(0)
    var over by mutableStateOf(false)
    var lane by mutableIntStateOf(1)
    /**
     * A plain field, not Compose state; it rises 0.004 per frame from 5 to the cap of 16, which
     * takes 2750 frames, about 44 s.
     */
    var speed = START_SPEED
    /**
     * Mutated in place and not observed by Compose; the canvas shows changes only because it also
     * reads the composable's tick.
     */
    val traffic = mutableListOf<Car>()

    /** A traffic car: its lane and the y of its top edge. */
    class Car(val lane: Int, var y: Float)

    /**
     * The buttons pass -1 or +1; coerceIn pins the lane to 0..2, so steering into the edge leaves
     * the lane unchanged and plays no sound.
     */
    fun steer(dir: Int) {
        if (over) return
        val to = (lane + dir).coerceIn(0, LANES - 1)
        if (to != lane) { lane = to; CyberSoundManager.playTap() }
    }

    /**
     * The order per frame is: move the cars, score and drop those past the bottom, spawn, speed
     * up, then test for a crash. A car whose top is below 600 can no longer overlap the player, so
     * removing it before the test loses nothing.
     */
    fun step() {
        if (over) return
        traffic.forEach { it.y += speed }
        val passed = traffic.count { it.y > H }
        if (passed > 0) { score += passed; traffic.removeAll { it.y > H }; CyberSoundManager.playFlipped() }
        // A new car appears at -80, just above the road, only once every car has reached y 200 or
        // lower, so cars stay about 280 units apart. At speed 5 that takes 56 frames.
        if (traffic.none { it.y < SPAWN_GAP }) traffic.add(Car(rnd.nextInt(LANES), -CAR_H))
        speed = (speed + 0.004f).coerceAtMost(MAX_SPEED)
        // The boxes overlap when a car in the player's lane has its top strictly between 420 and
        // 580; a car at y 421 ends the game, and one at 420 does not.
        if (traffic.any { it.lane == lane && it.y < PY + CAR_H && it.y + CAR_H > PY }) {
            over = true
            CyberSoundManager.playGameOverSound()
        }
    }

    companion object {
        const val W = 300f
        const val H = 600f
        const val LANES = 3
        /**
         * Each lane is 100 units wide, so a 60-unit car placed 20 units in from the lane edge is
         * centred.
         */
        const val LANE_W = W / LANES
        const val PY = 500f
        const val CAR_W = 60f
        const val CAR_H = 80f
        const val SPAWN_GAP = 200f
        const val START_SPEED = 5f
        const val MAX_SPEED = 16f
    }
}

@Composable
fun RoadRacerGame(onBackToLobby: () -> Unit) {
    var s by remember { mutableStateOf(RoadRacerState()) }
    var tick by remember { mutableIntStateOf(0) }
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
        Box(Modifier.fillMaxWidth().weight(1f).neonBorder(CyberCyan)) {
            Canvas(Modifier.fillMaxSize()) {
                // Reading tick subscribes this draw block to the frame counter, so it redraws each
                // frame even though traffic is not Compose state.
                tick
                // x and y are scaled separately, so the road stretches to fill the box instead of
                // keeping its 1:2 shape.
                val sx = size.width / RoadRacerState.W
                val sy = size.height / RoadRacerState.H
                for (i in 1 until RoadRacerState.LANES) {
                    val x = i * RoadRacerState.LANE_W * sx
                    drawLine(CyberGray, Offset(x, 0f), Offset(x, size.height), 2f)
                }
                // Maps a lane and a top y in road units to a pixel rectangle; for example, lane 2
                // starts at x 220 units.
                fun car(lane: Int, y: Float, c: androidx.compose.ui.graphics.Color) = drawRect(
                    c, Offset((lane * RoadRacerState.LANE_W + (RoadRacerState.LANE_W - RoadRacerState.CAR_W) / 2) * sx, y * sy),
                    Size(RoadRacerState.CAR_W * sx, RoadRacerState.CAR_H * sy)
                )
                s.traffic.forEach { car(it.lane, it.y, CyberYellow) }
                car(s.lane, RoadRacerState.PY, CyberMagenta)
            }
            if (s.over) Text("GAME OVER", Modifier.align(Alignment.Center), color = CyberMagenta, fontSize = 28.sp, fontWeight = FontWeight.Black)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            Button(onClick = { s.steer(-1) }) { Text("LEFT") }
            Button(onClick = { s = RoadRacerState() }) { Text("RESTART") }
            Button(onClick = { s.steer(1) }) { Text("RIGHT") }
        }
    }
}
