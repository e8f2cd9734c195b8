/*
 * Runs a horizontal shooter: SideShooterState holds the rules, and SideShooterGame loops, draws
 * and forwards button presses. A coroutine keyed on the state calls step roughly every 16 ms until
 * gameOver. Each step advances tick, which the canvas reads so it redraws the plain enemy and
 * laser lists. Positions are in a 1000-unit square field, with enemies entering from the right,
 * and are scaled to pixels only when drawing. RESTART replaces the state object, which cancels the
 * old loop and starts a new one.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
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
import kotlin.math.abs
import kotlin.math.min
import kotlin.random.Random

/** Field is 1000 x 1000 units; the ship sits at SHIP_X and enemies steer toward its height. */
class SideShooterState(private val random: Random = Random.Default) {
    /**
     * move keeps this SHIP_R from each edge, so it stays between 28 and 972.
     */
    var shipY by mutableFloatStateOf(FIELD / 2)
    var score by mutableIntStateOf(0)
    var lives by mutableIntStateOf(3)
    var gameOver by mutableStateOf(false)
    /**
     * Held as snapshot state so the canvas can observe it; step also uses it to time spawns.
     */
    var tick by mutableIntStateOf(0)
    val enemies = mutableListOf<ShooterEnemy>()
    val lasers = mutableListOf<ShooterLaser>()
    /**
     * Passed to each enemy as it spawns and only ever increases.
     */
    private var nextId = 0

    fun move(dy: Float) {
        // The buttons pass ±60; from 950, a DOWN press stops at 972.
        if (!gameOver) shipY = (shipY + dy).coerceIn(SHIP_R, FIELD - SHIP_R)
    }

    fun fire() {
        if (gameOver) return
        // The laser starts at the ship's nose (x 108), at the ship's current height, and moves
        // right 18 units per step, so it crosses the field in about 50 frames.
        lasers += ShooterLaser(SHIP_X + SHIP_R, shipY, 18f)
        CyberSoundManager.playTap()
    }

    fun step() {
        if (gameOver) return
        // Spawns happen when tick mod 70 is 20, that is at ticks 20, 90, 160 and so on: one enemy
        // about every 1.1 s.
        tick++
        if (tick % 70 == 20) spawn()
        lasers.forEach { it.x += it.vx; it.y += it.vy }
        lasers.removeAll { it.x > FIELD }
        for (e in enemies) {
            e.x -= e.speed
            // Vertical homing is clamped to 0.7 of the enemy's speed; at speed 4, with the ship
            // 300 units below, the enemy moves down 2.8.
            e.y += (shipY - e.y).coerceIn(-e.speed * 0.7f, e.speed * 0.7f)
            // The hit test is a square of half-width radius around the centre, not a circle. Only
            // the first matching laser counts, so an enemy loses at most one hp per frame.
            val hit = lasers.firstOrNull { abs(it.x - e.x) < e.radius && abs(it.y - e.y) < e.radius } ?: continue
            lasers.remove(hit)
            // The pre-decrement means an enemy with hp 1 dies on its first hit. A kill scores 10
            // for type 0 and 20 for type 1.
            if (--e.hp <= 0) {
                score += (e.type + 1) * 10
                CyberSoundManager.playBumperHit()
            }
        }
        // Dead enemies are removed after the loop, because removing from the list while the for
        // loop iterates it would throw ConcurrentModificationException.
        enemies.removeAll { it.hp <= 0 }
        // An enemy arrives when its left edge reaches the ship's nose at x 108. Each arrival costs
        // one life, whatever its height.
        val arrived = enemies.filter { it.x - it.radius <= SHIP_X + SHIP_R }
        if (arrived.isNotEmpty()) {
            enemies.removeAll(arrived)
            // The floor at zero means two arrivals with one life left still show 0 lives.
            lives = (lives - arrived.size).coerceAtLeast(0)
            CyberSoundManager.playFlipped()
            if (lives == 0) {
                gameOver = true
                CyberSoundManager.playGameOverSound()
            }
        }
    }

    private fun spawn() {
        // Both types are equally likely. Each enters 40 units past the right edge, at a height
        // from 60 up to 940.
        val type = random.nextInt(2)
        enemies += if (type == 0) {
            ShooterEnemy(nextId++, FIELD + 40f, 60f + random.nextFloat() * 880f, 0, 1, 24f, 4f + random.nextFloat())
        } else {
            ShooterEnemy(nextId++, FIELD + 40f, 60f + random.nextFloat() * 880f, 1, 3, 38f, 2f + random.nextFloat())
        }
    }

    companion object {
        const val FIELD = 1000f
        const val SHIP_X = 80f
        const val SHIP_R = 28f
    }
}

@Composable
fun SideShooterGame(onBackToLobby: () -> Unit) {
    var state by remember { mutableStateOf(SideShooterState()) }
    LaunchedEffect(state) {
        while (!state.gameOver) {
            delay(16)
            state.step()
        }
    }
    Column(Modifier.fillMaxSize().background(CyberBlack).retroScanlines().padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("SCORE: ${state.score}", color = CyberCyan, fontWeight = FontWeight.Bold)
            Text("LIVES: ${state.lives}", color = CyberMagenta, fontWeight = FontWeight.Bold)
            Button(onClick = onBackToLobby) { Text("LOBBY") }
        }
        Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 6.dp).neonBorder(CyberCyan)) {
            Canvas(Modifier.fillMaxSize().clipToBounds()) {
                // Reading tick subscribes this draw block to every step.
                state.tick
                val sx = size.width / SideShooterState.FIELD
                val sy = size.height / SideShooterState.FIELD
                // Radii use the smaller axis scale, so circles and the ship keep their shape when
                // the box is not square.
                val sr = min(sx, sy)
                val shipX = SideShooterState.SHIP_X * sx
                val shipY = state.shipY * sy
                val r = SideShooterState.SHIP_R * sr
                drawPath(Path().apply {
                    // Draws a triangle pointing right, tip at the nose, with its back edge r
                    // behind and spanning 0.7 r above and below.
                    moveTo(shipX + r, shipY); lineTo(shipX - r, shipY - r * 0.7f); lineTo(shipX - r, shipY + r * 0.7f); close()
                }, CyberCyan)
                state.lasers.forEach {
                    // Draws the laser as a line that trails 20 scaled units to the left of its
                    // head.
                    drawLine(CyberGreen, Offset(it.x * sx, it.y * sy), Offset(it.x * sx - 20f * sr, it.y * sy), 4f)
                }
                state.enemies.forEach {
                    drawCircle(if (it.type == 0) CyberMagenta else CyberPurple, it.radius * sr, Offset(it.x * sx, it.y * sy))
                    drawCircle(CyberYellow, it.radius * sr * 0.3f, Offset(it.x * sx, it.y * sy))
                }
            }
            if (state.gameOver) {
                Text("GAME OVER", Modifier.align(Alignment.Center), CyberMagenta, 32.sp, fontWeight = FontWeight.Black)
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp)) {
            ShooterButton("UP") { state.move(-60f) }
            ShooterButton("DOWN") { state.move(60f) }
            ShooterButton("FIRE") { state.fire() }
            ShooterButton("RESTART") { state = SideShooterState() }
        }
    }
}

@Composable
private fun RowScope.ShooterButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.weight(1f),
        contentPadding = PaddingValues(horizontal = 2.dp),
        colors = ButtonDefaults.buttonColors(containerColor = CyberPurple)
    ) { Text(text, fontSize = 12.sp, maxLines = 1) }
}
