package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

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
    // The board is laid out in a fixed 360 by 600 unit space, and each axis is scaled separately
    // to fit the canvas. On a 720 by 1200 canvas, for example, both scales are 2. Radii and most
    // stroke widths use scaleX only, so circles stay round even when the canvas aspect ratio
    // differs.
    val w = size.width
    val h = size.height
    val scaleX = w / 360f
    val scaleY = h / 600f

    // Draw Subtle UI Grid Backdrop
    val gridColor = CyberPurple.copy(alpha = 0.12f)
    // Rows 0 through 15 at 40 units each put the last line at 600, the bottom edge of the board
    // space.
    val rowSpacing = 40f * scaleY
    for (i in 0..15) {
        drawLine(
            color = gridColor,
            start = Offset(0f, i * rowSpacing),
            end = Offset(w, i * rowSpacing),
            strokeWidth = 1f
        )
    }
    // Columns 0 through 12 at 30 units each put the last line at 360, the right edge.
    val colSpacing = 30f * scaleX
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
    // This outlane mirrors the left one and starts at x 322, the same x as the plunger chute wall.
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
        moveTo(35f * scaleX, 410f * scaleY)
        lineTo(35f * scaleX, 450f * scaleY)
        lineTo(70f * scaleX, 430f * scaleY)
        close()
    }
    // The fill is drawn before the outline so the full-strength stroke stays visible on top.
    drawPath(path = leftSlingPath, color = CyberGreen.copy(alpha = 0.2f))
    drawPath(path = leftSlingPath, color = CyberGreen, style = Stroke(width = 2f))

    // Right Slingshot Shape
    val rightSlingPath = Path().apply {
        moveTo(290f * scaleX, 410f * scaleY)
        lineTo(290f * scaleX, 450f * scaleY)
        lineTo(255f * scaleX, 430f * scaleY)
        close()
    }
    drawPath(path = rightSlingPath, color = CyberGreen.copy(alpha = 0.2f))
    drawPath(path = rightSlingPath, color = CyberGreen, style = Stroke(width = 2f))

    // Top lane targets: filled when lit, outlined otherwise
    val laneR = 9f * scaleX
    // A lit lane is drawn solid yellow, and an unlit one is drawn as a gray ring with a 2 pixel
    // stroke that does not scale.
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
    // This inner ring sits 6 units inside the first bumper's edge, while the other two bumpers use
    // 5.
    drawCircle(
        color = CyberWhite,
        radius = (bumper1Rad - 6f) * scaleX,
        center = Offset(bumper1X * scaleX, bumper1Y * scaleY),
        style = Stroke(width = 2f)
    )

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
    val plungerPivotY = 510f
    
    // Left Paddle (Cyan)
    val leftPivotX = 48f
    // The angle is given in degrees, where 0 points along +x. Because canvas y grows downward,
    // positive angles swing the paddle tip down.
    val leftAngleRad = leftPaddleAngle.value * PI.toFloat() / 180f
    // The tip is computed in board units (pivot plus 95 along the angle) and scaled only when
    // drawn. This keeps the paddle length consistent with the other board coordinates.
    val leftEndX = leftPivotX + 95f * cos(leftAngleRad)
    val leftEndY = plungerPivotY + 95f * sin(leftAngleRad)
    
    drawLine(
        color = CyberCyan,
        start = Offset(leftPivotX * scaleX, plungerPivotY * scaleY),
        end = Offset(leftEndX * scaleX, leftEndY * scaleY),
        strokeWidth = 10f * scaleX
    )
    // The pivot cap is drawn after the paddle line so it covers the line's start.
    drawCircle(
        color = CyberCyan,
        radius = 9f * scaleX,
        center = Offset(leftPivotX * scaleX, plungerPivotY * scaleY)
    )

    // Right Paddle (Magenta)
    val rightPivotX = 274f
    // This uses the same angle convention as the left paddle, so an angle of 180 points the right
    // paddle's tip to the left, toward the center.
    val rightAngleRad = rightPaddleAngle.value * PI.toFloat() / 180f
    val rightEndX = rightPivotX + 95f * cos(rightAngleRad)
    val rightEndY = plungerPivotY + 95f * sin(rightAngleRad)

    drawLine(
        color = CyberMagenta,
        start = Offset(rightPivotX * scaleX, plungerPivotY * scaleY),
        end = Offset(rightEndX * scaleX, rightEndY * scaleY),
        strokeWidth = 10f * scaleX
    )
    drawCircle(
        color = CyberMagenta,
        radius = 9f * scaleX,
        center = Offset(rightPivotX * scaleX, plungerPivotY * scaleY)
    )

    // Draw active plunger power gauge / spring head
    val maxCharge = 18f
    // Charge from 0 to maxCharge maps linearly onto a 22 unit drop. A power of 9 gives 11, which
    // places the head at 581.
    val chargeComp = (plungerPower.value / maxCharge) * 22f
    val springTopY = 570f + chargeComp // Plunger springs from rest (570) down to base (592)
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
        // The translucent halo is 5 units wider than the ball and is drawn first, so the white
        // ball sits on top of its center.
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
