/*
 * Runs a one-on-one fighting game against a computer opponent. A state class keeps both fighters
 * on a 1000-unit stage, counts cooldown, block and attack-animation timers in frames, and resolves
 * punches and kicks. Its step method ticks those timers, moves hit sparks and runs the opponent's
 * choices. The composable calls step every 16 ms until the game ends and draws from the state. Its
 * buttons call move, punch, kick and block, and restart swaps in a fresh state.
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
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.random.Random

/**
 * Blocking keeps a quarter of the damage, using integer division: a blocked kick of 12 deals 3,
 * and a blocked punch of 8 deals 2.
 */
fun fighterHitDamage(base: Int, blocked: Boolean): Int = if (blocked) base / 4 else base

/** Stage is 1000 units wide; the player faces right, the CPU faces left. Score is damage dealt. */
class CyberFighterState(private val random: Random = Random.Default) {
    /**
     * facing is 1 or -1 and multiplies every forward offset, so the drawing mirrors for the CPU.
     */
    class Fighter(var x: Float, val facing: Int) {
        /**
         * Only health is snapshot state. The frame counters below are plain ints and reach the
         * screen through tick.
         */
        var health by mutableIntStateOf(MAX_HEALTH)
        var block = 0
        var cooldown = 0
        var attack = 0
        var kicking = false
    }

    val player = Fighter(250f, 1)
    val cpu = Fighter(750f, -1)
    val sparks = mutableListOf<FighterSpark>()
    var score by mutableIntStateOf(0)
    var gameOver by mutableStateOf(false)
    var playerWon by mutableStateOf(false)
    var tick by mutableIntStateOf(0)

    fun move(dx: Float) {
        // The upper bound keeps the player at least MIN_GAP short of the CPU, so the two can never
        // cross.
        if (!gameOver) player.x = (player.x + dx).coerceIn(60f, cpu.x - MIN_GAP)
    }

    fun punch() = attack(player, cpu, kick = false)
    fun kick() = attack(player, cpu, kick = true)
    fun block() {
        if (!gameOver) player.block = 30
    }

    /**
     * Shared by the player's buttons and the CPU. Cooldown and animation are set before the range
     * check, so a miss still costs the full wait.
     */
    private fun attack(a: Fighter, d: Fighter, kick: Boolean) {
        if (gameOver || a.cooldown > 0) return
        a.cooldown = if (kick) 25 else 15
        a.attack = 8
        a.kicking = kick
        // Range is measured centre to centre: 150 for a punch and 190 for a kick. At the closest
        // gap of 90, both land.
        if (abs(d.x - a.x) > if (kick) 190f else 150f) return
        val blocked = d.block > 0
        // Damage is clamped to remaining health, so health stops at exactly 0 and the score counts
        // only damage actually taken. For example, a 12 kick on 5 health deals 5.
        val dmg = fighterHitDamage(if (kick) 12 else 8, blocked).coerceAtMost(d.health)
        d.health -= dmg
        if (a === player) score += dmg
        // Adds eight sparks at the struck height, with random velocity in -6..6 per axis and a
        // life of 10 frames. Cyan marks a blocked hit.
        repeat(8) {
            sparks += FighterSpark(
                d.x - d.facing * 30f, if (kick) 720f else 580f,
                random.nextFloat() * 12f - 6f, random.nextFloat() * 12f - 6f,
                if (blocked) CyberCyan else CyberYellow, 10
            )
        }
        CyberSoundManager.playBumperHit()
        // Whoever dealt the last hit decides the result. Setting gameOver stops both the loop and
        // further input.
        if (d.health == 0) {
            gameOver = true
            playerWon = a === player
            if (playerWon) CyberSoundManager.playWinSound() else CyberSoundManager.playGameOverSound()
        }
    }

    fun step() {
        if (gameOver) return
        // tick is snapshot state and the canvas reads it, so incrementing it each frame is what
        // redraws positions and timers.
        tick++
        for (f in listOf(player, cpu)) {
            if (f.cooldown > 0) f.cooldown--
            if (f.block > 0) f.block--
            if (f.attack > 0) f.attack--
        }
        sparks.forEach { it.x += it.vx; it.y += it.vy; it.duration-- }
        sparks.removeAll { it.duration <= 0 }
        // Beyond 130 units, the CPU walks in 3 units per frame, never nearer than MIN_GAP. Once
        // close, it acts only when its cooldown is 0.
        if (cpu.x - player.x > 130f) {
            cpu.x = (cpu.x - 3f).coerceAtLeast(player.x + MIN_GAP)
        } else if (cpu.cooldown == 0) {
            val r = random.nextFloat()
            when {
                // The roll gives roughly 25% block, 45% punch and 30% kick.
                r < 0.25f -> { cpu.block = 30; cpu.cooldown = 15 }
                r < 0.7f -> attack(cpu, player, kick = false)
                else -> attack(cpu, player, kick = true)
            }
            // Added on top of whatever was already set, so after a CPU punch it waits 35 frames,
            // after a kick 45 and after a block 35.
            cpu.cooldown += 20
        }
    }

    companion object {
        const val STAGE = 1000f
        const val MAX_HEALTH = 100
        const val MIN_GAP = 90f
    }
}

@Composable
fun CyberFighterGame(onBackToLobby: () -> Unit) {
    var state by remember { mutableStateOf(CyberFighterState()) }
    // Keyed on the state object, so restart cancels the old loop and starts a new one.
    LaunchedEffect(state) {
        while (!state.gameOver) {
            delay(16)
            state.step()
        }
    }
    Column(Modifier.fillMaxSize().background(CyberBlack).retroScanlines().padding(8.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text("SCORE: ${state.score}", color = CyberCyan, fontWeight = FontWeight.Bold)
            Button(onClick = onBackToLobby) { Text("LOBBY") }
        }
        Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 6.dp).neonBorder(CyberMagenta)) {
            Canvas(Modifier.fillMaxSize()) {
                state.tick
                // Separate x and y factors stretch the square stage to the canvas, so shapes
                // distort with its aspect ratio.
                val sx = size.width / CyberFighterState.STAGE
                val sy = size.height / CyberFighterState.STAGE
                val barW = 400f * sx
                // Each 400-unit bar fills in proportion to health: 50 of 100 draws 200 units.
                listOf(state.player to 40f, state.cpu to 560f).forEach { (f, left) ->
                    drawRect(CyberGray, Offset(left * sx, 30f * sy), Size(barW, 30f * sy))
                    drawRect(
                        if (f === state.player) CyberGreen else CyberMagenta, Offset(left * sx, 30f * sy),
                        Size(barW * f.health / CyberFighterState.MAX_HEALTH, 30f * sy)
                    )
                }
                drawLine(CyberPurple, Offset(0f, 860f * sy), Offset(size.width, 860f * sy), 3f)
                listOf(state.player to CyberCyan, state.cpu to CyberMagenta).forEach { (f, color) ->
                    val x = f.x * sx
                    drawRect(color, Offset(x - 30f * sx, 540f * sy), Size(60f * sx, 320f * sy))
                    drawCircle(color, 40f * sx, Offset(x, 490f * sy))
                    // The arm or leg is drawn at punch or kick height while the 8-frame attack
                    // timer runs.
                    if (f.attack > 0) {
                        val y = (if (f.kicking) 720f else 580f) * sy
                        val reach = (if (f.kicking) 150f else 110f) * sx
                        drawLine(color, Offset(x, y), Offset(x + f.facing * reach, y), 14f)
                    }
                    if (f.block > 0) {
                        val bx = x + f.facing * 50f * sx
                        drawLine(CyberYellow, Offset(bx, 520f * sy), Offset(bx, 760f * sy), 8f)
                    }
                }
                state.sparks.forEach {
                    // Sparks fade as their remaining duration falls against maxDuration. Their 8
                    // px radius is not scaled.
                    drawCircle(it.color.copy(alpha = it.duration.toFloat() / it.maxDuration), 8f, Offset(it.x * sx, it.y * sy))
                }
            }
            if (state.gameOver) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("GAME OVER", color = CyberMagenta, fontSize = 32.sp, fontWeight = FontWeight.Black)
                    Text(if (state.playerWon) "YOU WIN" else "YOU LOSE", color = CyberWhite, fontSize = 18.sp)
                }
            }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp)) {
            FighterButton("LEFT") { state.move(-30f) }
            FighterButton("RIGHT") { state.move(30f) }
            FighterButton("RESTART") { state = CyberFighterState() }
        }
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(4.dp)) {
            FighterButton("PUNCH") { state.punch() }
            FighterButton("KICK") { state.kick() }
            FighterButton("BLOCK") { state.block() }
        }
    }
}

@Composable
private fun RowScope.FighterButton(text: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.weight(1f),
        contentPadding = PaddingValues(horizontal = 2.dp),
        colors = ButtonDefaults.buttonColors(containerColor = CyberPurple)
    ) { Text(text, fontSize = 12.sp, maxLines = 1) }
}
