package com.example.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.example.ui.audio.CyberSoundManager
import com.example.ui.theme.cyberCyan
import com.example.ui.theme.cyberYellow
import kotlin.math.cos
import kotlin.math.sin

// This file holds one section of the pinball screen's top-level helpers: state accessors for the
// game values, particle spawning, game completion, the plunger launch, the reset routine and a
// bottom border line drawn behind a view.

private var MutableState<Int>.highScore: Int
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Int>.score: Int
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Int>.ballsLeft: Int
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.isGameOver: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<String>.systemLog: String
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Int>.activeCoinsReward: Int
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Float>.ballX: Float
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Float>.ballY: Float
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Float>.ballVx: Float
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Float>.ballVy: Float
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Float>.plungerPower: Float
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.isPlungerCharging: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.leftPaddleActive: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.rightPaddleActive: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Float>.leftPaddleAngle: Float
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Float>.rightPaddleAngle: Float
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.lane1Lit: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.lane2Lit: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.lane3Lit: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Int>.laneMultiplier: Int
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Float>.screenShakeAmount: Float
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.prevLeftPaddleActive: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.prevRightPaddleActive: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.bumper1Flash: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.bumper2Flash: Boolean
    get() = this.value
    set(value) { this.value = value }

private var MutableState<Boolean>.bumper3Flash: Boolean
    get() = this.value
    set(value) { this.value = value }

// Replaces the system log text with the latest event
private fun MutableState<String>.logEvent(msg: String) {
    // The previous message is discarded rather than appended, so only the most recent event is
    // ever shown.
    this.systemLog = msg
}

// Spawn particles flying out in random directions from a point
private fun SnapshotStateList<PinballParticle>.spawnExplosion(
    x: Float,
    y: Float,
    count: Int = 12,
    color: Color = cyberCyan
) {
    // A count of zero or less adds no particles.
    for (i in 0 until count) {
        val angle = Math.random() * 2.0 * Math.PI
        // Speed falls in [1.5, 5.0) and the angle covers a full circle, so the burst can fly in
        // any direction.
        val speed = 1.5 + Math.random() * 3.5
        add(
            PinballParticle(
                x = x,
                y = y,
                vx = (cos(angle) * speed).toFloat(),
                vy = (sin(angle) * speed).toFloat(),
                color = color,
                life = 1.0f
            )
        )
    }
}

// End the game and store a new high score if one was reached
private fun handleGameCompletion(
    sharedPrefs: SharedPreferences,
    isGameOver: MutableState<Boolean>,
    score: MutableState<Int>,
    systemLog: MutableState<String>,
    highScore: MutableState<Int>
) {
    isGameOver.isGameOver = true
    systemLog.logEvent("CORE DISCONNECTED: FINAL SCORE ${score.score}")
    // The comparison is strict, so tying the stored high score neither updates it nor writes to
    // preferences.
    if (score.score > highScore.highScore) {
        highScore.highScore = score.score
        // apply() writes in the background. The same "cyber_pinball_high" key is needed to read
        // the value back.
        sharedPrefs.edit().putInt("cyber_pinball_high", score.score).apply()
        // logEvent replaces the text, so this overwrites the final-score message set above. On a
        // new record only this line stays visible.
        systemLog.logEvent("SYS_NEW_RECORD: DETECTED NEW HIGH STATE!")
    }
}

// Launch the ball when the plunger is released with enough charge
private fun plungerReleased(
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    plungerPower: MutableState<Float>,
    ballVy: MutableState<Float>,
    ballVx: MutableState<Float>,
    isPlungerCharging: MutableState<Boolean>,
    systemLog: MutableState<String>,
    particles: SnapshotStateList<PinballParticle>
) {
    // Only launch if ball sits in plunger area
    if (ballX.ballX > 322f && ballY.ballY > 540f && plungerPower.plungerPower > 2f) {
        // This value is captured before plungerPower is zeroed below. A charge of 12, for example,
        // gives ballVy = -12 and a straight-up launch.
        val powerFitted = plungerPower.plungerPower
        // A negative y velocity moves the ball up the screen, since canvas y grows downward.
        ballVy.ballVy = -powerFitted
        ballVx.ballVx = 0f
        plungerPower.plungerPower = 0f
        isPlungerCharging.isPlungerCharging = false
        CyberSoundManager.playPlungerLaunch()
        systemLog.logEvent("PLUNGER LAUNCH ACTIVE: VELOCITY -$powerFitted")
        
        // Visual launch spark particle burst
        particles.spawnExplosion(335f, 570f, 10, cyberYellow)
    }
}

// Reset the game state for a new round
private fun restartSystem(
    score: MutableState<Int>,
    ballsLeft: MutableState<Int>,
    isGameOver: MutableState<Boolean>,
    activeCoinsReward: MutableState<Int>,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    ballVx: MutableState<Float>,
    ballVy: MutableState<Float>,
    lane1Lit: MutableState<Boolean>,
    lane2Lit: MutableState<Boolean>,
    lane3Lit: MutableState<Boolean>,
    laneMultiplier: MutableState<Int>,
    systemLog: MutableState<String>
) {
    // The high score, plunger power, paddle state and particles are left unchanged by this reset.
    score.score = 0
    ballsLeft.ballsLeft = 3
    isGameOver.isGameOver = false
    activeCoinsReward.activeCoinsReward = 0
    // The point (335, 560) lies inside the plunger area tested in plungerReleased (x > 322, y >
    // 540), so the next release can launch the ball.
    ballX.ballX = 335f
    ballY.ballY = 560f
    ballVx.ballVx = 0f
    ballVy.ballVy = 0f
    lane1Lit.lane1Lit = false
    lane2Lit.lane2Lit = false
    lane3Lit.lane3Lit = false
    laneMultiplier.laneMultiplier = 1
    systemLog.logEvent("SYS CORE RESET: RE-LEVEL MATRIX LOADED")
}

private fun DrawScope.drawBottomLine() {
    // The stroke is centred on the bottom edge, so about half of its 2px width falls outside the
    // view's bounds.
    drawLine(
        color = cyberCyan.copy(alpha = 0.3f),
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = 2f
    )
}
