/*
 * Provides drawing and state helpers for the pinball screen, all working on MutableState and
 * SnapshotStateList objects that the caller owns and passes in. The logic helpers write to those
 * states (ball position and velocity, score, flags, particles, log text), and drawPinballBoard and
 * the label composables read them back, so any change causes a redraw or recomposition. Game
 * geometry uses a fixed 360 by 600 logical space with y growing downward. The drawing code scales
 * every coordinate to the canvas, while the logic helpers compare and assign raw logical values.
 */
package com.example.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.example.ui.audio.CyberSoundManager
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberYellow
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import kotlin.math.PI
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyberBlack

// This file holds the pinball screen's top-level helpers: particle spawning, game completion, the
// plunger launch, the reset routine and a bottom border line drawn behind a view.

// Replaces the system log text with the latest event
fun MutableState<String>.logEvent(msg: String) {
    // Overwrites rather than appends, so only the last message of a burst survives;
    // handleGameCompletion logs twice on a record, and the final-score line is replaced at once.
    this.value = msg
}

// Spawn particles flying out in random directions from a point
private fun SnapshotStateList<PinballParticle>.spawnExplosion(
    x: Float,
    y: Float,
    count: Int = 12,
    color: Color = CyberCyan
) {
    for (i in 0 until count) {
        // Uniform angle in [0, 2π), so the burst spreads evenly in every direction.
        val angle = Math.random() * 2.0 * Math.PI
        // Speed lies in [1.5, 5.0) logical units, giving uneven spark lengths.
        val speed = 1.5 + Math.random() * 3.5
        // Life starts at 1.0; drawPinballBoard uses it as both the alpha and the radius factor, so
        // a fresh particle is fully opaque with radius 4 logical units.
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
    // Set first, so the board hides the ball even if the score check below does nothing.
    isGameOver.value = true
    systemLog.logEvent("CORE DISCONNECTED: FINAL SCORE ${score.value}")
    // Strict comparison: tying the record neither rewrites storage nor logs a record.
    if (score.value > highScore.value) {
        highScore.value = score.value
        // Persisted under "cyber_pinball_high" with apply(), which writes in the background; e.g.
        // score 1200 over a stored 900 stores 1200.
        sharedPrefs.edit().putInt("cyber_pinball_high", score.value).apply()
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
    if (ballX.value > 322f && ballY.value > 540f && plungerPower.value > 2f) {
        // The check above confines launches to the chute (the wall is drawn at x 322) near the
        // bottom, and needs a charge above 2; weaker releases leave every state untouched.
        val powerFitted = plungerPower.value
        // Negative because y grows downward, so the ball moves up the chute; e.g. a charge of 12
        // gives vy -12 and no sideways motion.
        ballVy.value = -powerFitted
        ballVx.value = 0f
        // Clearing power and charging together puts the spring head back at rest (y 570) and the
        // plunger label back to "LAUNCH".
        plungerPower.value = 0f
        isPlungerCharging.value = false
        // Sound plays only on a successful launch.
        CyberSoundManager.playPlungerLaunch()
        systemLog.logEvent("PLUNGER LAUNCH ACTIVE: VELOCITY -$powerFitted")
        
        // Visual launch spark particle burst
        particles.spawnExplosion(335f, 570f, 10, CyberYellow)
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
    score.value = 0
    // Each new round grants three balls.
    ballsLeft.value = 3
    isGameOver.value = false
    activeCoinsReward.value = 0
    // The start position (335, 560) lies inside the plunger zone (x > 322, y > 540), so the first
    // release after a reset can launch the ball.
    ballX.value = 335f
    ballY.value = 560f
    ballVx.value = 0f
    ballVy.value = 0f
    lane1Lit.value = false
    lane2Lit.value = false
    lane3Lit.value = false
    // Multiplier returns to 1 together with all three lanes cleared.
    laneMultiplier.value = 1
    systemLog.logEvent("SYS CORE RESET: RE-LEVEL MATRIX LOADED")
}

/**
 * The 2px stroke is centred on the bottom edge, so half of it falls below the draw area.
 */
private fun DrawScope.drawBottomLine() {
    drawLine(
        color = CyberCyan.copy(alpha = 0.3f),
        start = Offset(0f, size.height),
        end = Offset(size.width, size.height),
        strokeWidth = 2f
    )
}

// Draws the playfield onto a canvas: the grid, the rails, the lanes, bumpers,
// paddles, plunger, particles and the ball. States are read here, in the draw
// phase, so changes only trigger a redraw.
fun DrawScope.drawPinballBoard(
    lane1Lit: MutableState<Boolean>,
    lane2Lit: MutableState<Boolean>,
    lane3Lit: MutableState<Boolean>,
    bumper1Rad: Float,
    bumper1X: Float,
    bumper1Y: Float,
    bumper2Rad: Float,
    bumper2X: Float,
    bumper2Y: Float,
    bumper3Rad: Float,
    bumper3X: Float,
    bumper3Y: Float,
    bumper1Flash: MutableState<Boolean>,
    bumper2Flash: MutableState<Boolean>,
    bumper3Flash: MutableState<Boolean>,
    leftPaddleAngle: MutableState<Float>,
    rightPaddleAngle: MutableState<Float>,
    ballX: MutableState<Float>,
    ballY: MutableState<Float>,
    ballRadius: Float,
    plungerPower: MutableState<Float>,
    particles: SnapshotStateList<PinballParticle>,
    isGameOver: MutableState<Boolean>
) {
    // Maps the 360 by 600 logical table to the canvas; e.g. a 720 by 1200 canvas gives a scale of
    // 2.0 on both axes. Radii use scaleX alone, so circles stay round when the aspect ratio
    // differs.
    val w = size.width
    val h = size.height
    val scaleX = w / 360f
    val scaleY = h / 600f

    // Draw Subtle UI Grid Backdrop
    val gridColor = CyberPurple.copy(alpha = 0.12f)
    val rowSpacing = 40f * scaleY
    // Sixteen rows 40 apart; the last one lies at logical y 600, the bottom edge.
    for (i in 0..15) {
        drawLine(
            color = gridColor,
            start = Offset(0f, i * rowSpacing),
            end = Offset(w, i * rowSpacing),
            strokeWidth = 1f
        )
    }
    val colSpacing = 30f * scaleX
    // Thirteen columns 30 apart; the last one lies at logical x 360, the right edge.
    for (i in 0..12) {
        drawLine(
            color = gridColor,
            start = Offset(i * colSpacing, 0f),
            end = Offset(i * colSpacing, h),
            strokeWidth = 1f
        )
    }

    // Draw Launch plunger chute on right wall
    drawLine(
        color = CyberPurple,
        start = Offset(322f * scaleX, 180f * scaleY),
        end = Offset(322f * scaleX, h),
        strokeWidth = 4f
    )

    // Drain dividers/outlanes
    drawLine(
        color = CyberPurple,
        start = Offset(12f * scaleX, 435f * scaleY),
        end = Offset(42f * scaleX, 510f * scaleY),
        strokeWidth = 4f * scaleX
    )
    // The right divider ends at (280, 510), beside the right paddle pivot (274, 510), just as the
    // left one ends beside the left pivot (48, 510).
    drawLine(
        color = CyberPurple,
        start = Offset(322f * scaleX, 435f * scaleY),
        end = Offset(280f * scaleX, 510f * scaleY),
        strokeWidth = 4f * scaleX
    )

    // Top arch rails
    // Outer rim
    drawArc(
        color = CyberCyan.copy(alpha = 0.8f),
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(12f * scaleX, 12f * scaleY),
        size = Size(336f * scaleX, 336f * scaleY),
        style = Stroke(width = 4f * scaleX)
    )

    // Secondary rim inner line
    drawArc(
        color = CyberPurple.copy(alpha = 0.6f),
        startAngle = 180f,
        sweepAngle = 180f,
        useCenter = false,
        topLeft = Offset(12f * scaleX, 12f * scaleY),
        size = Size(310f * scaleX, 310f * scaleY),
        style = Stroke(width = 3f * scaleX)
    )

    // Left Slingshot Shape
    val leftSlingPath = Path().apply {
        // Triangle with a vertical side at x 35 from y 410 to 450 and its tip pointing inward to
        // (70, 430).
        moveTo(35f * scaleX, 410f * scaleY)
        lineTo(35f * scaleX, 450f * scaleY)
        lineTo(70f * scaleX, 430f * scaleY)
        close()
    }
    // Translucent fill first and outline second, so the fill does not cover the stroke.
    drawPath(path = leftSlingPath, color = CyberGreen.copy(alpha = 0.2f))
    drawPath(path = leftSlingPath, color = CyberGreen, style = Stroke(width = 2f))

    // Right Slingshot Shape
    val rightSlingPath = Path().apply {
        // Mirror of the left slingshot, with its vertical side at x 290 and its tip at (255, 430).
        moveTo(290f * scaleX, 410f * scaleY)
        lineTo(290f * scaleX, 450f * scaleY)
        lineTo(255f * scaleX, 430f * scaleY)
        close()
    }
    drawPath(path = rightSlingPath, color = CyberGreen.copy(alpha = 0.2f))
    drawPath(path = rightSlingPath, color = CyberGreen, style = Stroke(width = 2f))

    // Top lane targets: filled when lit, outlined otherwise
    val laneR = 9f * scaleX
    // Each lit state switches both the colour and the style, giving a solid yellow dot or a grey
    // ring.
    drawCircle(
        color = if (lane1Lit.value) CyberYellow else CyberGray,
        radius = laneR,
        center = Offset(80f * scaleX, 90f * scaleY),
        style = if (lane1Lit.value) Fill else Stroke(width = 2f)
    )
    drawCircle(
        color = if (lane2Lit.value) CyberYellow else CyberGray,
        radius = laneR,
        center = Offset(168f * scaleX, 70f * scaleY),
        style = if (lane2Lit.value) Fill else Stroke(width = 2f)
    )
    drawCircle(
        color = if (lane3Lit.value) CyberYellow else CyberGray,
        radius = laneR,
        center = Offset(250f * scaleX, 90f * scaleY),
        style = if (lane3Lit.value) Fill else Stroke(width = 2f)
    )

    // Pop bumpers
    drawCircle(
        color = if (bumper1Flash.value) CyberMagenta else CyberMagenta.copy(alpha = 0.45f),
        radius = bumper1Rad * scaleX,
        center = Offset(bumper1X * scaleX, bumper1Y * scaleY)
    )
    // White ring inset 6 logical units (5 on the other bumpers), drawn after the disc so it sits
    // on top.
    drawCircle(
        color = CyberWhite,
        radius = (bumper1Rad - 6f) * scaleX,
        center = Offset(bumper1X * scaleX, bumper1Y * scaleY),
        style = Stroke(width = 2f)
    )

    // Flash shows the full colour; otherwise the disc is dimmed to 0.45 alpha.
    drawCircle(
        color = if (bumper2Flash.value) CyberCyan else CyberCyan.copy(alpha = 0.45f),
        radius = bumper2Rad * scaleX,
        center = Offset(bumper2X * scaleX, bumper2Y * scaleY)
    )
    drawCircle(
        color = CyberWhite,
        radius = (bumper2Rad - 5f) * scaleX,
        center = Offset(bumper2X * scaleX, bumper2Y * scaleY),
        style = Stroke(width = 2f)
    )

    drawCircle(
        color = if (bumper3Flash.value) CyberYellow else CyberYellow.copy(alpha = 0.45f),
        radius = bumper3Rad * scaleX,
        center = Offset(bumper3X * scaleX, bumper3Y * scaleY)
    )
    drawCircle(
        color = CyberWhite,
        radius = (bumper3Rad - 5f) * scaleX,
        center = Offset(bumper3X * scaleX, bumper3Y * scaleY),
        style = Stroke(width = 2f)
    )

    // Draw Paddles
    val paddlePivotY = 510f
    
    // Left Paddle (Cyan)
    val leftPivotX = 48f
    // Degrees to radians. 0° points along +x and positive angles turn downward; e.g. 30° puts the
    // tip at (48 + 82.3, 510 + 47.5) = (130.3, 557.5), since every paddle is 95 units long.
    val leftAngleRad = leftPaddleAngle.value * PI.toFloat() / 180f
    val leftEndX = leftPivotX + 95f * cos(leftAngleRad)
    val leftEndY = paddlePivotY + 95f * sin(leftAngleRad)
    
    drawLine(
        color = CyberCyan,
        start = Offset(leftPivotX * scaleX, paddlePivotY * scaleY),
        end = Offset(leftEndX * scaleX, leftEndY * scaleY),
        strokeWidth = 10f * scaleX
    )
    // Pivot cap drawn after the line so it covers the blunt end of the stroke.
    drawCircle(
        color = CyberCyan,
        radius = 9f * scaleX,
        center = Offset(leftPivotX * scaleX, paddlePivotY * scaleY)
    )

    // Right Paddle (Magenta)
    val rightPivotX = 274f
    // Same paddle formula; e.g. 150° puts the tip at (274 − 82.3, 557.5) = (191.7, 557.5),
    // pointing left toward the centre.
    val rightAngleRad = rightPaddleAngle.value * PI.toFloat() / 180f
    val rightEndX = rightPivotX + 95f * cos(rightAngleRad)
    val rightEndY = paddlePivotY + 95f * sin(rightAngleRad)

    drawLine(
        color = CyberMagenta,
        start = Offset(rightPivotX * scaleX, paddlePivotY * scaleY),
        end = Offset(rightEndX * scaleX, rightEndY * scaleY),
        strokeWidth = 10f * scaleX
    )
    drawCircle(
        color = CyberMagenta,
        radius = 9f * scaleX,
        center = Offset(rightPivotX * scaleX, paddlePivotY * scaleY)
    )

    // Draw active plunger power gauge / spring head
    val maxCharge = 18f
    // Scales charge against a full charge of 18 to a drop of up to 22 units; e.g. power 9 gives a
    // drop of 11 and a head top at y 581.
    val chargeComp = (plungerPower.value / maxCharge) * 22f
    val springTopY = 570f + chargeComp // Plunger springs from rest (570) down to base (592)
    // The 20-unit head spans x 335 to 355, and the rod below it runs down its centre at x 345.
    drawRect(
        color = CyberYellow,
        topLeft = Offset(335f * scaleX, springTopY * scaleY),
        size = Size(20f * scaleX, 15f * scaleY)
    )
    // Draw plunger rod / spring coils
    drawLine(
        color = CyberGray,
        start = Offset(345f * scaleX, springTopY * scaleY),
        end = Offset(345f * scaleX, 595f * scaleY),
        strokeWidth = 2f
    )

    // Draw particles
    particles.forEach { p ->
        drawCircle(
            color = p.color.copy(alpha = p.life),
            radius = 4f * scaleX * p.life,
            center = Offset(p.x * scaleX, p.y * scaleY)
        )
    }

    // Draw Main ball if game active
    if (!isGameOver.value) {
        // Faint halo 5 units wider than the ball, drawn before the white core so the core stays
        // opaque.
        drawCircle(
            color = CyberCyan.copy(alpha = 0.25f),
            radius = (ballRadius + 5f) * scaleX,
            center = Offset(ballX.value * scaleX, ballY.value * scaleY)
        )
        drawCircle(
            color = CyberWhite,
            radius = ballRadius * scaleX,
            center = Offset(ballX.value * scaleX, ballY.value * scaleY)
        )
    }
}

/**
 * Reads systemLog during composition, so every logEvent write recomposes this line.
 */
@Composable
fun PinballTelemetryLine(systemLog: MutableState<String>) {
    // The message is upper-cased on display, whatever case logEvent received.
    Text(
        text = "> [TELEMETRY_LOG]: ${systemLog.value.uppercase()}",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelSmall.copy(
            color = CyberGreen,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace
        ),
        textAlign = TextAlign.Start
    )
}

@Composable
fun LeftFlipperLabel(leftPaddleActive: MutableState<Boolean>) {
    Box(contentAlignment = Alignment.Center) {
        // Text switches to CyberBlack while the left paddle state is true and stays CyberCyan
        // otherwise.
        Text(
            text = "◀ LEFT FLIPPER",
            color = if (leftPaddleActive.value) CyberBlack else CyberCyan,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black
        )
    }
}

@Composable
fun PlungerLabel(isPlungerCharging: MutableState<Boolean>, plungerPower: MutableState<Float>) {
    Box(contentAlignment = Alignment.Center) {
        // Shows power times ten, truncated, on a second line; e.g. 12.37 reads "CHARGE" over
        // "123".
        Text(
            text = if (isPlungerCharging.value) "CHARGE\n${(plungerPower.value * 10).toInt()}" else "LAUNCH\n[HOLD]",
            color = if (isPlungerCharging.value) CyberBlack else CyberYellow,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun RightFlipperLabel(rightPaddleActive: MutableState<Boolean>) {
    Box(contentAlignment = Alignment.Center) {
        // Same scheme as the left label, with CyberMagenta as the idle colour.
        Text(
            text = "RIGHT FLIPPER ▶",
            color = if (rightPaddleActive.value) CyberBlack else CyberMagenta,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black
        )
    }
}
