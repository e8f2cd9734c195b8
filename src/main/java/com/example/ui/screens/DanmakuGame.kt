/*
 * Runs a vertical bullet-hell shooter. A state class keeps the ship, enemies, player lasers and
 * two kinds of enemy bullets in 400 x 600 field units. Each step spawns a wave when the field is
 * empty, auto-fires, moves and fires enemies, resolves hits and damages the ship. The composable
 * steps the state every 16 ms until the game ends and bumps a counter the canvas reads, so each
 * frame redraws. Restart replaces the state.
 */
package com.example.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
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
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/** Danmaku rules on a 400 x 600 field; one step is one 16 ms frame, actionTimer counts seconds. */
class DanmakuState {
    /**
     * Snapshot state, so the header text updates on its own. Positions and lists are plain and
     * reach the screen through the canvas counter.
     */
    var score by mutableIntStateOf(0)
    var lives by mutableIntStateOf(3)
    var over by mutableStateOf(false)
    var wave by mutableIntStateOf(0)
    var px = W / 2
    var py = H - 60f
    private var fireCount = 0
    private var nextId = 0
    val enemies = mutableListOf<DanmakuEnemy>()
    val lasers = mutableListOf<DanmakuLaser>()
    val enemyBullets = mutableListOf<EnemyBullet>()
    val bossBullets = mutableListOf<BossBullet>()

    /**
     * The ship is held to the lower half of the field and kept a ship radius away from every edge.
     */
    fun move(dx: Float, dy: Float) {
        if (over) return
        px = (px + dx).coerceIn(SHIP_R, W - SHIP_R)
        py = (py + dy).coerceIn(H / 2, H - SHIP_R)
    }

    private fun spawnWave() {
        // Every fourth wave is a single boss, spawned above the top edge. For example, wave 4 gets
        // 40 + 4 * 5 = 60 hit points.
        wave++
        if (wave % BOSS_EVERY == 0) {
            val hp = 40 + wave * 5
            enemies.add(DanmakuEnemy(nextId++, W / 2, -40f, BOSS, hp, hp))
            return
        }
        // Two enemies come for waves 1-3 and three for waves 5-7, with one more every four waves
        // up to six. Heavy enemies fall where (i + wave) % 3 == 0; in wave 2, that is the second
        // enemy.
        val n = (2 + wave / BOSS_EVERY).coerceAtMost(6)
        for (i in 0 until n) {
            val type = if ((i + wave) % 3 == 0) HEAVY else NORMAL
            val hp = if (type == HEAVY) 8 else 3
            // Enemies are spread evenly across the width: two enemies sit at 133.3 and 266.7.
            enemies.add(DanmakuEnemy(nextId++, W * (i + 1) / (n + 1), -20f, type, hp, hp))
        }
    }

    fun step() {
        if (over) return
        // A new wave comes only once every enemy is gone, so a boss holds back all later waves
        // until it dies.
        if (enemies.isEmpty()) spawnWave()
        // The post-increment fires on steps 0, 6, 12 and so on, about every 96 ms.
        if (fireCount++ % 6 == 0) lasers.add(DanmakuLaser(px, py - SHIP_R, 0f, -10f))
        lasers.forEach { it.x += it.vx; it.y += it.vy }
        lasers.removeAll { it.y < -10f }
        for (e in enemies) {
            // Enemies drop 2 units per frame to a resting row: 80 or 130 by id parity, or 90 for
            // the boss. They already shoot while descending.
            val targetY = if (e.type == BOSS) 90f else 80f + (e.id % 2) * 50f
            if (e.y < targetY) e.y += 2f
            e.actionTimer += DT
            val interval = when (e.type) { BOSS -> 1.5f; HEAVY -> 2f; else -> 1.2f }
            // actionTimer sums DT, so a normal enemy fires after roughly 75 steps, a heavy after
            // roughly 125 and a boss after roughly 94.
            if (e.actionTimer >= interval) {
                e.actionTimer = 0f
                if (e.type == BOSS) {
                    for (k in 0 until 16) {
                        // Fires a ring of 16 bullets at speed 3, turned by 0.03 of a turn per wave
                        // number. Wave 4 turns it by 0.12 of a turn.
                        val a = (k / 16f + wave * 0.03f) * 2f * Math.PI.toFloat()
                        bossBullets.add(BossBullet(e.x, e.y, cos(a) * 3f, sin(a) * 3f))
                    }
                } else {
                    val sp = if (e.type == HEAVY) 2.5f else 3.5f
                    // Aims at the ship's current position. The distance floor of 1 avoids dividing
                    // by zero when an enemy sits on the ship.
                    val d = hypot(px - e.x, py - e.y).coerceAtLeast(1f)
                    enemyBullets.add(EnemyBullet(e.x, e.y, (px - e.x) / d * sp, (py - e.y) / d * sp, e.type == HEAVY))
                }
            }
            // At most one laser hits each enemy per frame, and each hit takes one hit point.
            val hit = lasers.firstOrNull { hypot(it.x - e.x, it.y - e.y) < enemyRadius(e.type) }
            if (hit != null) { lasers.remove(hit); e.hp-- }
        }
        // Points are maxHp * 10: 30 for a normal enemy, 80 for a heavy and 600 for the wave-4
        // boss.
        enemies.filter { it.hp <= 0 }.forEach { score += it.maxHp * 10; CyberSoundManager.playBumperHit() }
        enemies.removeAll { it.hp <= 0 }
        enemyBullets.forEach { it.x += it.vx; it.y += it.vy }
        bossBullets.forEach { it.x += it.vx; it.y += it.vy }
        // Bullets are dropped once they are 20 units beyond any edge.
        enemyBullets.removeAll { it.x !in -20f..W + 20f || it.y !in -20f..H + 20f }
        bossBullets.removeAll { it.x !in -20f..W + 20f || it.y !in -20f..H + 20f }
        // The ship's hit circle has radius 6, much smaller than its drawn radius of 14.
        val struck = enemyBullets.any { hypot(it.x - px, it.y - py) < HIT_R + bulletRadius(it.isHeavy) } ||
            bossBullets.any { hypot(it.x - px, it.y - py) < HIT_R + BOSS_BULLET_R }
        // A hit clears every enemy bullet on screen but keeps lasers and enemies.
        if (struck) {
            lives--
            enemyBullets.clear()
            bossBullets.clear()
            if (lives <= 0) { over = true; CyberSoundManager.playGameOverSound() } else CyberSoundManager.playTone(180.0, 150, "square")
        }
    }

    companion object {
        const val W = 400f
        const val H = 600f
        const val DT = 0.016f
        const val SHIP_R = 14f
        const val HIT_R = 6f
        const val BOSS_BULLET_R = 6f
        const val BOSS_EVERY = 4
        const val NORMAL = 0
        const val HEAVY = 1
        const val BOSS = 2
        fun enemyRadius(type: Int) = when (type) { BOSS -> 36f; HEAVY -> 20f; else -> 16f }
        fun bulletRadius(heavy: Boolean) = if (heavy) 9f else 4f
    }
}

@Composable
fun DanmakuGame(onBackToLobby: () -> Unit) {
    var s by remember { mutableStateOf(DanmakuState()) }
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
            Text("LIVES: ${s.lives}  WAVE ${s.wave}", color = CyberYellow)
            Button(onClick = onBackToLobby) { Text("LOBBY") }
        }
        Box(Modifier.fillMaxWidth().weight(1f).neonBorder(CyberPurple)) {
            Canvas(
                Modifier.fillMaxSize().testTag("danmakuCanvas").pointerInput(s) {
                    detectDragGestures { change, d ->
                        change.consume()
                        s.move(d.x * DanmakuState.W / size.width, d.y * DanmakuState.H / size.height)
                    }
                }
            ) {
                // Reading the counter inside the draw block makes each frame redraw the canvas.
                tick
                val sx = size.width / DanmakuState.W
                val sy = size.height / DanmakuState.H
                s.lasers.forEach { drawLine(CyberCyan, Offset(it.x * sx, it.y * sy), Offset(it.x * sx, (it.y + 12f) * sy), 3f) }
                s.enemies.forEach {
                    val r = DanmakuState.enemyRadius(it.type)
                    val c = when (it.type) { DanmakuState.BOSS -> CyberMagenta; DanmakuState.HEAVY -> CyberPurple; else -> CyberGreen }
                    drawCircle(c, r * sx, Offset(it.x * sx, it.y * sy))
                    // Draws a health bar above each enemy, its width shrinking with hp / maxHp.
                    drawRect(CyberWhite, Offset((it.x - r) * sx, (it.y - r - 8f) * sy), Size(2 * r * sx * it.hp / it.maxHp, 4f * sy))
                }
                s.enemyBullets.forEach { drawCircle(if (it.isHeavy) CyberMagenta else CyberYellow, DanmakuState.bulletRadius(it.isHeavy) * sx, Offset(it.x * sx, it.y * sy)) }
                s.bossBullets.forEach { drawCircle(CyberMagenta, DanmakuState.BOSS_BULLET_R * sx, Offset(it.x * sx, it.y * sy)) }
                if (!s.over) drawCircle(CyberCyan, DanmakuState.SHIP_R * sx, Offset(s.px * sx, s.py * sy))
            }
            if (s.over) Text("GAME OVER", Modifier.align(Alignment.Center), color = CyberMagenta, fontSize = 28.sp, fontWeight = FontWeight.Black)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            Button(onClick = { s = DanmakuState() }) { Text("RESTART") }
        }
    }
}
