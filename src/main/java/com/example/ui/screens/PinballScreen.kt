/*
 * Runs a pinball game inside one composable. A LaunchedEffect loop advances the ball about every
 * 16 ms by writing remembered state, and the canvas, score panels and log recompose from that
 * state. The three buttons only set flags (flipper active, plunger charging) that the loop reads
 * on its next step, and the plunger release closure turns the charge into launch speed. When the
 * last ball drains, handleGameCompletion pays credits through the view model, stores a new high
 * score in SharedPreferences and sets isGameOver, which stops the loop and opens the dialog.
 * Resetting clears isGameOver, and that restarts the loop. Private readout composables and a
 * game-over card take MutableState holders.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.entity.PlayerProgress
import com.example.ui.audio.CyberSoundManager
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCardBg
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.retroScanlines
import com.example.ui.theme.neonBorder
import com.example.ui.viewmodel.GameViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlin.ranges.coerceIn
import androidx.compose.runtime.MutableState
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberWhite
import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonDefaults
import androidx.compose.ui.text.style.TextAlign

/**
 * A physics-driven pinball simulation drawn on a Compose Canvas.
 * Features ball trajectories, flipper impacts, triple multiplier rollovers,
 * particle explosions, screen shake and a saved high score.
 */
@Composable
fun PinballScreen(
    viewModel: GameViewModel,
    progress: PlayerProgress?,
    onBack: () -> Unit
) {
    // The context is used only to open the preferences file below.
    val context = LocalContext.current
    // A null progress shows 0 credits in the header. The game never changes this value itself; it
    // only passes rewards to the view model.
    val systemCredits = progress?.coins ?: 0
    // This scope lives as long as the screen is composed. The bumper hits launch their 120 ms
    // flash timers in it, so the timers never pause the physics loop.
    val scope = rememberCoroutineScope()
    // The file is looked up once and then remembered. handleGameCompletion writes the same key
    // that is read for the initial high score, so the saved best survives leaving the screen.
    val sharedPrefs = remember { context.getSharedPreferences("cyber_reversi_prefs", Context.MODE_PRIVATE) }
    
    // Preferences / High Score
    var highScore by remember { mutableStateOf(sharedPrefs.getInt("cyber_pinball_high", 5000)) }
    // This is the running total for the current game. Only onResetGame sets it back to 0. Lost
    // balls do not touch it.
    var score by remember { mutableStateOf(0) }
    // Each drain in step 12 takes one ball. The game ends when this reaches 0, so a game has
    // exactly three launches.
    var ballsLeft by remember { mutableStateOf(3) }
    // The holder is kept so it can go to drawPinballBoard. Its value is also the key of the
    // physics LaunchedEffect, so changing it cancels the running loop and starts a new effect.
    val isGameOverState = remember { mutableStateOf(false) }
    var isGameOver by isGameOverState
    // Only the latest event is shown. Every logEvent call replaces the text, so during play a
    // later collision in the same step wins.
    var systemLog by remember { mutableStateOf("READY FOR LAUNCH...") }
    // This is set once, at game end, to score / 100. The dialog shows it until the next reset sets
    // it back to 0.
    var activeCoinsReward by remember { mutableStateOf(0) }

    // Physics state
    // Ball starts resting in the launch chute
    val ballXState = remember { mutableStateOf(335f) }
    // Ball coordinates are in board units with y pointing down. The start (335, 560) lies right of
    // the divider at x = 322 and on the chute floor at y = 560, which are exactly the tests
    // onReleasePlunger needs before it launches.
    var ballX by ballXState
    val ballYState = remember { mutableStateOf(560f) }
    var ballY by ballYState
    // Velocities are board units per physics step. A positive ballVy moves the ball down the
    // table, so gravity adds to it.
    var ballVx by remember { mutableStateOf(0f) }
    var ballVy by remember { mutableStateOf(0f) }
    // Every contact distance below adds this radius: 20 + 8 = 28 for the slingshots and 8 + 6 = 14
    // for the flippers.
    val ballRadius = 8f

    // Launch chute charging plunger
    val plungerPowerState = remember { mutableStateOf(0f) }
    // Power rises by 0.4 per step while the button is held and is capped at 18. For example, 20
    // steps (about 320 ms) give 8, and a full charge takes 45 steps.
    var plungerPower by plungerPowerState
    // Set when the plunger button goes down. Cleared by onReleasePlunger or by a cancelled
    // gesture.
    var isPlungerCharging by remember { mutableStateOf(false) }

    // Flipper state
    var leftPaddleActive by remember { mutableStateOf(false) }
    var rightPaddleActive by remember { mutableStateOf(false) }
    
    // Flipper angles
    val DEFAULT_LEFT_ANGLE = 25f
    // Angles are in degrees with y pointing down. The left flipper rests at 25 with its tip below
    // the pivot and rises to -30. The right values mirror these around 180: 180 - 25 = 155 and 180
    // - (-30) = 210.
    val ACTIVE_LEFT_ANGLE = -30f
    val DEFAULT_RIGHT_ANGLE = 155f  // Drawn mirror
    val ACTIVE_RIGHT_ANGLE = 210f

    // Both the physics step and drawPinballBoard read these angles. The physics step computes the
    // flipper tip from them, so what is drawn and what collides stay the same angle.
    val leftPaddleAngleState = remember { mutableStateOf(DEFAULT_LEFT_ANGLE) }
    var leftPaddleAngle by leftPaddleAngleState
    val rightPaddleAngleState = remember { mutableStateOf(DEFAULT_RIGHT_ANGLE) }
    var rightPaddleAngle by rightPaddleAngleState

    // Drop targets rollovers states
    val lane1LitState = remember { mutableStateOf(false) } // Σ
    var lane1Lit by lane1LitState
    val lane2LitState = remember { mutableStateOf(false) } // Φ
    var lane2Lit by lane2LitState
    val lane3LitState = remember { mutableStateOf(false) } // Ψ
    var lane3Lit by lane3LitState
    // The multiplier is 1 until all three lanes are lit and 3 afterwards. Slingshot and bumper
    // points are multiplied by it.
    var laneMultiplier by remember { mutableStateOf(1) } // Bonus multiplier

    // Particles system
    val particles = remember { mutableStateListOf<PinballParticle>() }

    // Screen shake state
    var screenShakeAmount by remember { mutableStateOf(0f) }

    // Physics constants
    val gravityAccel = 0.15f
    // Both axes are multiplied by 0.995 every step. With no other forces, speed falls to about
    // 0.995^60 ≈ 0.74 of its value after 60 steps, roughly one second.
    val frictionDamping = 0.995f
    // Wall and divider bounces keep 65% of the reversed horizontal speed. For example, vx = 10
    // into a wall leaves as -6.5.
    val ballRestitution = 0.65f
    // Only the slingshot kickers use this factor. There the normal part of the velocity becomes
    // v_n - 1.4·v_n = -0.4·v_n, before the fixed kick is added.
    val flipperRestitution = 1.4f
    // Each step closes 45% of the remaining gap to the target angle. From 25 toward -30, the gap
    // of 55 shrinks to 30.25, 16.6, 9.2, 5.0 and 2.8, so the swing is nearly done after five
    // steps, about 80 ms.
    val paddleStrokeSpeed = 0.45f // How fast flippers swing

    // Track previous flipper active states to detect rising edges (moment pressed)
    var prevLeftPaddleActive by remember { mutableStateOf(false) }
    // The effect reruns each time the flag changes. The comparison with the stored previous value
    // plays the sound on the press only, not when the flipper is released.
    LaunchedEffect(leftPaddleActive) {
        if (leftPaddleActive && !prevLeftPaddleActive) {
            CyberSoundManager.playFlipped()
        }
        prevLeftPaddleActive = leftPaddleActive
    }

    // This does the same rising-edge test as the left flipper, with its own remembered previous
    // state.
    var prevRightPaddleActive by remember { mutableStateOf(false) }
    LaunchedEffect(rightPaddleActive) {
        if (rightPaddleActive && !prevRightPaddleActive) {
            CyberSoundManager.playFlipped()
        }
        prevRightPaddleActive = rightPaddleActive
    }

    // Start background music
    LaunchedEffect(Unit) {
        // The Unit key makes this run once while the screen stays composed, not on every
        // recomposition.
        CyberSoundManager.startBgm()
    }

    // Bumper cluster positions (Triangle triad)
    val bumper1X = 165f; val bumper1Y = 180f; val bumper1Rad = 24f
    // The flash flag is set on a hit and cleared 120 ms later by a coroutine in scope. If hits
    // overlap, the first timer ends the flash.
    val bumper1FlashState = remember { mutableStateOf(false) }
    var bumper1Flash by bumper1FlashState

    // The three bumpers form a triangle: the larger top one at (165, 180) with radius 24, and two
    // with radius 20 at y = 280, at x = 100 and x = 230.
    val bumper2X = 100f; val bumper2Y = 280f; val bumper2Rad = 20f
    val bumper2FlashState = remember { mutableStateOf(false) }
    var bumper2Flash by bumper2FlashState

    val bumper3X = 230f; val bumper3Y = 280f; val bumper3Rad = 20f
    val bumper3FlashState = remember { mutableStateOf(false) }
    var bumper3Flash by bumper3FlashState

    // All status text goes through this one setter, so the log shows only the most recent message.
    fun logEvent(message: String) {
        systemLog = message
    }

    // Each particle gets a uniform random direction and a speed in [1, 5), and starts with life 1.
    // Step 11 takes 0.05 life per step, so a particle lasts about 20 steps.
    fun spawnExplosion(x: Float, y: Float, count: Int, color: Color) {
        repeat(count) {
            val angle = Random.nextFloat() * 2f * PI.toFloat()
            val speed = Random.nextFloat() * 4f + 1f
            particles.add(PinballParticle(x, y, cos(angle) * speed, sin(angle) * speed, color, 1f))
        }
    }

    // The loop calls this once, when the last ball drains. Setting isGameOver changes the effect
    // key, so that loop cannot keep running. The reward rounds down; for example, a score of
    // 12,345 gives 123 credits, and a score under 100 still passes 0 to addGambleReward.
    fun handleGameCompletion() {
        isGameOver = true
        // The credits earned are the final score in whole hundreds, paid at once.
        activeCoinsReward = score / 100
        viewModel.addGambleReward(activeCoinsReward, "PINBALL PAYOUT: +$activeCoinsReward CR")
        // The high score is written only when it is strictly beaten. apply() saves to the
        // preferences file in the background, and the in-memory value updates the panel at once.
        if (score > highScore) {
            highScore = score
            sharedPrefs.edit().putInt("cyber_pinball_high", score).apply()
        }
        logEvent("SYSTEM HALTED: FINAL SCORE $score")
    }

    // Main physics rendering/simulation loop
    LaunchedEffect(isGameOver) {
        // When the key turns true, the new effect instance exits at once and the board stays
        // frozen on its last frame. onResetGame sets the key back to false, which launches a fresh
        // loop.
        if (isGameOver) return@LaunchedEffect
        
        // Each pass is one physics step. The order matters: the plunger charges, flipper angles
        // update, gravity and the speed cap apply, the ball moves, collisions correct it, sensors
        // and effects update, and then the drain check runs. The flipper motion flags must be
        // computed before the flipper collisions use them.
        while (true) {
            // 1. Process Launch Plunger Charging
            if (isPlungerCharging) {
                // Charging happens here at the step rate, not in the gesture handler, so the
                // charge speed depends on the 16 ms pace.
                plungerPower += 0.4f
                if (plungerPower > 18f) plungerPower = 18f
            }

            // 2. Process Flipper swing animations
            val lastLeftAngle = leftPaddleAngle
            // This eases toward the active or resting angle. The angle creeps toward -30 for many
            // steps after a press, so isLeftPaddleMovingUp stays true until float rounding makes
            // the step zero.
            val targetLeftAngle = if (leftPaddleActive) ACTIVE_LEFT_ANGLE else DEFAULT_LEFT_ANGLE
            leftPaddleAngle += (targetLeftAngle - leftPaddleAngle) * paddleStrokeSpeed
            
            // Detect paddle movement velocity direction
            val isLeftPaddleMovingUp = leftPaddleAngle < lastLeftAngle

            val lastRightAngle = rightPaddleAngle
            val targetRightAngle = if (rightPaddleActive) ACTIVE_RIGHT_ANGLE else DEFAULT_RIGHT_ANGLE
            rightPaddleAngle += (targetRightAngle - rightPaddleAngle) * paddleStrokeSpeed
            
            // The right flipper rises toward 210, a larger angle, so its up test is "greater than"
            // where the left one is "less than".
            val isRightPaddleMovingUp = rightPaddleAngle > lastRightAngle

            // 3. Apply Gravity and standard drag
            ballVy += gravityAccel
            // Drag is applied after gravity, so a ball at rest picks up 0.15 × 0.995 ≈ 0.149 of
            // downward speed per step.
            ballVx *= frictionDamping
            ballVy *= frictionDamping

            // Speed limit
            val speed = sqrt(ballVx * ballVx + ballVy * ballVy)
            // The cap keeps the direction and scales the length to 16. For example, (12, -16) has
            // speed 20 and becomes (9.6, -12.8). A full plunger shot of -18 is clipped here on the
            // next step.
            if (speed > 16f) {
                ballVx = (ballVx / speed) * 16f
                ballVy = (ballVy / speed) * 16f
            }

            // 4. Update ball coordinates
            ballX += ballVx
            // The whole move is applied at once. Every collision below then corrects the position
            // after the fact, which is why each one pushes the ball out to the contact distance.
            ballY += ballVy

            // 5. Boundaries Collision (Plunger alley vs main table walls)
            // Outer field bounds
            if (ballY >= 180f && ballX < ballRadius + 12f) {
                // The left wall applies only at y ≥ 180, because the arch in step 6 bounds the
                // ball above that. The center is clamped to 20, which is 12 plus the radius.
                ballX = ballRadius + 12f
                ballVx = -ballVx * ballRestitution
                screenShakeAmount = 3f
            }
            if (ballY >= 180f && ballX > 348f - ballRadius) {
                // The right wall also bounds the launch chute. The center is clamped to 340, which
                // is 348 minus the radius.
                ballX = 348f - ballRadius
                ballVx = -ballVx * ballRestitution
                screenShakeAmount = 3f
            }

            // Launch plunger chute divider separation
            // Divider line runs at x=322 below the arch height (y=180)
            if (ballY >= 180f && ballX > 322f - ballRadius && ballX < 322f + ballRadius) {
                // The band covers a center within 8 of x = 322. A ball moving toward the divider
                // from either side is pushed back with its speed reversed. Any other case, such as
                // vx = 0 or moving away, falls to the else branch, which still snaps the ball to
                // its own side. For example, x = 318 with vx = -2 becomes x = 314 with vx = -1.3.
                if (ballVx > 0 && ballX < 322f) {
                    // Bump leftwards back into field
                    ballX = 322f - ballRadius
                    ballVx = -ballVx * ballRestitution
                    screenShakeAmount = 2f
                } else if (ballVx < 0 && ballX > 322f) {
                    // Bump rightwards back into the launch chute
                    ballX = 322f + ballRadius
                    ballVx = -ballVx * ballRestitution
                    screenShakeAmount = 2f
                } else {
                    // Resting or moving away from the divider
                    if (ballX < 322f) {
                        ballX = 322f - ballRadius
                        ballVx = -abs(ballVx) * ballRestitution
                    } else {
                        ballX = 322f + ballRadius
                        ballVx = abs(ballVx) * ballRestitution
                    }
                }
            }

            // Divider tip collision (point collision with arch-divider tip at x=322, y=180)
            val dividerTipX = 322f
            // The divider's top end at (322, 180) is treated as a point. The band above only acts
            // at y ≥ 180, so this catches a ball touching the tip from above. The tipDist > 0 test
            // avoids dividing by zero.
            val dividerTipY = 180f
            val tipDx = ballX - dividerTipX
            val tipDy = ballY - dividerTipY
            val tipDist = sqrt(tipDx * tipDx + tipDy * tipDy)
            if (tipDist < ballRadius && tipDist > 0f) {
                val nx = tipDx / tipDist
                val ny = tipDy / tipDist
                // Push out of the tip circle
                ballX = dividerTipX + nx * ballRadius
                ballY = dividerTipY + ny * ballRadius
                // Reflect velocity
                val vDotNormal = ballVx * nx + ballVy * ny
                if (vDotNormal < 0) {
                    // With factor 1.5, the normal part becomes v_n - 1.5·v_n = -0.5·v_n, so the
                    // ball leaves the tip at half its incoming normal speed.
                    ballVx -= 1.5f * vDotNormal * nx
                    ballVy -= 1.5f * vDotNormal * ny
                    screenShakeAmount = 2f
                }
            }

            // Keep the ball resting on the launch chute floor
            if (ballX >= 322f && ballY > 560f) {
                // This clamp holds the ball still before launch. Gravity pulls it below 560 each
                // step, and this puts it back with zero velocity, so onReleasePlunger's y ≥ 560
                // test holds while the ball rests.
                ballY = 560f
                ballVy = 0f
                ballVx = 0f
            }

            // Inlane guides / kickers
            // Left inlane guide rail bounds (x=12 to 42, y=435 to 510)
            val lWallAX = 12f; val lWallAY = 435f
            // The left inlane rail runs from (12, 435) to (42, 510). The ball is projected onto
            // the segment, and t is clamped to [0, 1], so the ends act like round caps. For
            // example, a ball at (30, 470) gives t = 3165 / 6525 ≈ 0.485, a closest point of about
            // (26.6, 471.4), and a distance of about 3.7, below 11, so it is pushed out.
            val lWallBX = 42f; val lWallBY = 510f
            val lSegX = lWallBX - lWallAX; val lSegY = lWallBY - lWallAY
            val lBallX = ballX - lWallAX; val lBallY = ballY - lWallAY
            val lLenSqr = lSegX * lSegX + lSegY * lSegY
            val lT = if (lLenSqr > 0f) (lBallX * lSegX + lBallY * lSegY) / lLenSqr else 0f
            val lT1 = lT.coerceIn(0f, 1f)
            val lClosestX = lWallAX + lT1 * lSegX; val lClosestY = lWallAY + lT1 * lSegY
            val lDx = ballX - lClosestX; val lDy = ballY - lClosestY
            val lDistSqr = lDx * lDx + lDy * lDy
            val lMinDist = ballRadius + 3f
            if (lDistSqr < lMinDist * lMinDist) {
                val lDist = sqrt(lDistSqr)
                val nx = if (lDist > 0f) lDx / lDist else 0f
                // If the center lies exactly on the rail, the fallback normal (0, -1) pushes the
                // ball straight up.
                val ny = if (lDist > 0f) lDy / lDist else -1f
                ballX = lClosestX + nx * lMinDist
                ballY = lClosestY + ny * lMinDist
                val vDotN = ballVx * nx + ballVy * ny
                if (vDotN < 0) {
                    // The 1.4 factor leaves -0.4 of the incoming normal speed; for example, v_n =
                    // -5 leaves at +2. The 5 points are given only for a ball moving into the
                    // rail.
                    ballVx -= (1.4f * vDotN) * nx
                    ballVy -= (1.4f * vDotN) * ny
                    score += 5
                    screenShakeAmount = 2f
                }
            }

            // Right inlane guide rail bounds (x=322 to 280, y=435 to 510)
            val rWallAX = 322f; val rWallAY = 435f
            // This uses the same closest-point test as the left rail, on the segment from (322,
            // 435) down to (280, 510) next to the divider.
            val rWallBX = 280f; val rWallBY = 510f
            val rSegX = rWallBX - rWallAX; val rSegY = rWallBY - rWallAY
            val rBallX = ballX - rWallAX; val rBallY = ballY - rWallAY
            val rLenSqr = rSegX * rSegX + rSegY * rSegY
            val rT = if (rLenSqr > 0f) (rBallX * rSegX + rBallY * rSegY) / rLenSqr else 0f
            val rT1 = rT.coerceIn(0f, 1f)
            val rClosestX = rWallAX + rT1 * rSegX; val rClosestY = rWallAY + rT1 * rSegY
            val rDx = ballX - rClosestX; val rDy = ballY - rClosestY
            val rDistSqr = rDx * rDx + rDy * rDy
            val rMinDist = ballRadius + 3f
            if (rDistSqr < rMinDist * rMinDist) {
                val rDist = sqrt(rDistSqr)
                val nx = if (rDist > 0f) rDx / rDist else 0f
                val ny = if (rDist > 0f) rDy / rDist else -1f
                ballX = rClosestX + nx * rMinDist
                ballY = rClosestY + ny * rMinDist
                val vDotN = ballVx * nx + ballVy * ny
                if (vDotN < 0) {
                    ballVx -= (1.4f * vDotN) * nx
                    ballVy -= (1.4f * vDotN) * ny
                    score += 5
                    screenShakeAmount = 2f
                }
            }

            // 6. Arch Collision (Concave arc near top of board)
            // Center of curve is (180, 180), outer radius 168f.
            if (ballY < 180f) {
                // Above y = 180 the table is a circle centered at (180, 180) with radius 168,
                // which meets the side walls at 12 and 348. The ball center is kept within 160 of
                // the center. Because dist > 160 here, the division below is always defined.
                val dx = ballX - 180f
                val dy = ballY - 180f
                val dist = sqrt(dx * dx + dy * dy)
                val maxArcRad = 168f - ballRadius
                if (dist > maxArcRad) {
                    // Clamp back curve collision
                    val nx = -dx / dist
                    val ny = -dy / dist
                    // The normal points inward. For example, a ball at (180, 15) is 165 away, so
                    // it moves to y = 20, and vy = -6 leaves as -6 + 1.5·6 = +3. Each inward
                    // rebound scores 10.
                    ballX = 180f - nx * maxArcRad
                    ballY = 180f - ny * maxArcRad
                    val vDotNormal = ballVx * nx + ballVy * ny
                    if (vDotNormal < 0) {
                        ballVx -= 1.5f * vDotNormal * nx
                        ballVy -= 1.5f * vDotNormal * ny
                        score += 10 // Rebound arc bounty
                    }
                }
            }

            // 7. Slingshot Kicker Bumpers
            // Kickers act as circles of radius 20 at (55, 430) and (270, 430)
            // Left sling kick collision
            val slLeftDx = ballX - 55f
            // Each kicker is a circle of radius 20, so contact happens below 28. The normal part
            // becomes -0.4 of itself, and a fixed 3.5·nx and 3.2·ny are added, so even a slow ball
            // is thrown off. For example, a ball falling at vy = 4 onto the top (n = (0, -1))
            // leaves at vy = 4 - 5.6 - 3.2 = -4.8. The kick applies with no direction test, unlike
            // the rails.
            val slLeftDy = ballY - 430f
            val slLeftDist = sqrt(slLeftDx * slLeftDx + slLeftDy * slLeftDy)
            if (slLeftDist < ballRadius + 20f) {
                val nx = slLeftDx / slLeftDist
                val ny = slLeftDy / slLeftDist
                ballX = 55f + nx * (ballRadius + 20f)
                ballY = 430f + ny * (ballRadius + 20f)
                val vDotN = ballVx * nx + ballVy * ny
                ballVx = ballVx - vDotN * flipperRestitution * nx + 3.5f * nx
                ballVy = ballVy - vDotN * flipperRestitution * ny + 3.2f * ny
                // This scores 50 times the lane multiplier, so 150 once all three lanes are lit.
                score += laneMultiplier * 50
                logEvent("SLINGSHOT DEFLECT: MULTIPLIER x$laneMultiplier")
                spawnExplosion(ballX, ballY, 8, CyberGreen)
                screenShakeAmount = 6f
            }

            // Right sling kick collision
            val slRightDx = ballX - 270f
            // The right kicker does the same push-out and kick around (270, 430).
            val slRightDy = ballY - 430f
            val slRightDist = sqrt(slRightDx * slRightDx + slRightDy * slRightDy)
            if (slRightDist < ballRadius + 20f) {
                val nx = slRightDx / slRightDist
                val ny = slRightDy / slRightDist
                ballX = 270f + nx * (ballRadius + 20f)
                ballY = 430f + ny * (ballRadius + 20f)
                val vDotN = ballVx * nx + ballVy * ny
                ballVx = ballVx - vDotN * flipperRestitution * nx + 3.5f * nx
                ballVy = ballVy - vDotN * flipperRestitution * ny + 3.2f * ny
                score += laneMultiplier * 50
                logEvent("SLINGSHOT DEFLECT: MULTIPLIER x$laneMultiplier")
                spawnExplosion(ballX, ballY, 8, CyberGreen)
                screenShakeAmount = 6f
            }

            // 8. Physical Bumpers Triad (Crackle particle explosion effect)
            // Bumper 1
            val b1Dx = ballX - bumper1X
            val b1Dy = ballY - bumper1Y
            val b1Dist = sqrt(b1Dx * b1Dx + b1Dy * b1Dy)
            // This reuses the earlier distance: the ball moved only through the kickers since
            // then, and that push-out is redone here against the bumper.
            if (b1Dist < bumper1Rad + ballRadius) {
                val nx = b1Dx / b1Dist
                val ny = b1Dy / b1Dist
                ballX = bumper1X + nx * (bumper1Rad + ballRadius)
                ballY = bumper1Y + ny * (bumper1Rad + ballRadius)
                // Impulse away from the bumper
                val pushImpulse = 6.5f
                // As at the flippers, the normal part of the velocity becomes a fixed 6.5 per step
                // away from the bumper and the tangential part is kept, so where the ball goes next
                // depends on how it came in as well as where it touched.
                val vNormal = ballVx * nx + ballVy * ny
                // For example, a ball dropping straight onto the top at vy = 5 has n = (0, -1) and
                // vNormal = -5, so vy becomes 5 - 11.5 = -6.5, exactly the push away from the
                // bumper.
                ballVx -= (vNormal - pushImpulse) * nx
                ballVy -= (vNormal - pushImpulse) * ny
                // The bumper gives 150 times the multiplier and fires on every step the ball
                // overlaps it. Because the push always points outward, the ball leaves on the next
                // step.
                score += laneMultiplier * 150
                bumper1Flash = true
                CyberSoundManager.playBumperHit()
                // The flash is cleared from a separate coroutine, so the 120 ms wait does not hold
                // up the physics loop that is making the call.
                scope.launch { delay(120); bumper1Flash = false }
                logEvent("CENTER BUMPER BLAST: +${laneMultiplier * 150}")
                spawnExplosion(bumper1X, bumper1Y, 15, CyberMagenta)
                screenShakeAmount = 8f
            }

            // Bumper 2
            val b2Dx = ballX - bumper2X
            // The left lower bumper uses a weaker push of 5.5 and scores 100 times the multiplier.
            val b2Dy = ballY - bumper2Y
            val b2Dist = sqrt(b2Dx * b2Dx + b2Dy * b2Dy)
            if (b2Dist < bumper2Rad + ballRadius) {
                val nx = b2Dx / b2Dist
                val ny = b2Dy / b2Dist
                ballX = bumper2X + nx * (bumper2Rad + ballRadius)
                ballY = bumper2Y + ny * (bumper2Rad + ballRadius)
                val pushImpulse = 5.5f
                val vNormal = ballVx * nx + ballVy * ny
                ballVx -= (vNormal - pushImpulse) * nx
                ballVy -= (vNormal - pushImpulse) * ny
                score += laneMultiplier * 100
                bumper2Flash = true
                CyberSoundManager.playBumperHit()
                scope.launch { delay(120); bumper2Flash = false }
                logEvent("CORE BUMPER LEFT: +${laneMultiplier * 100}")
                spawnExplosion(bumper2X, bumper2Y, 12, CyberCyan)
                screenShakeAmount = 7f
            }

            // Bumper 3
            val b3Dx = ballX - bumper3X
            // The right lower bumper matches the left one, with the same push and score, in a
            // different flash color.
            val b3Dy = ballY - bumper3Y
            val b3Dist = sqrt(b3Dx * b3Dx + b3Dy * b3Dy)
            if (b3Dist < bumper3Rad + ballRadius) {
                val nx = b3Dx / b3Dist
                val ny = b3Dy / b3Dist
                ballX = bumper3X + nx * (bumper3Rad + ballRadius)
                ballY = bumper3Y + ny * (bumper3Rad + ballRadius)
                val pushImpulse = 5.5f
                val vNormal = ballVx * nx + ballVy * ny
                ballVx -= (vNormal - pushImpulse) * nx
                ballVy -= (vNormal - pushImpulse) * ny
                score += laneMultiplier * 100
                bumper3Flash = true
                CyberSoundManager.playBumperHit()
                scope.launch { delay(120); bumper3Flash = false }
                logEvent("CORE BUMPER RIGHT: +${laneMultiplier * 100}")
                spawnExplosion(bumper3X, bumper3Y, 12, CyberYellow)
                screenShakeAmount = 7f
            }

            // 9. Flippers Interaction physics (closest point on segment + velocity addition)
            // Left paddle configurations (Pivots at (48, 510) rotating)
            val leftPivotX = 48f
            // The left flipper turns around a fixed pivot, with its tip 95 units out at the
            // current angle.
            val leftPivotY = 510f
            // Pivot (48, 510) and length 95 must match the flipper drawing in drawPinballBoard,
            // which repeats both.
            val leftRad = leftPaddleAngle * PI.toFloat() / 180f
            // At rest (25°), the tip is at about (134.1, 550.1). When raised (-30°), it is at
            // about (130.3, 462.5), 47.5 above the pivot.
            val leftTipX = leftPivotX + (cos(leftRad) * 95f)
            val leftTipY = leftPivotY + (sin(leftRad) * 95f)
            
            // Line closest distance
            val segmentLX = leftTipX - leftPivotX
            val segmentLY = leftTipY - leftPivotY
            val ballLX = ballX - leftPivotX
            val ballLY = ballY - leftPivotY
            val abLen2 = segmentLX * segmentLX + segmentLY * segmentLY
            // t is 0 at the pivot and 1 at the tip. The clamp makes both ends act like round caps,
            // and a zero-length segment falls back to the pivot.
            val tComp = if (abLen2 > 0f) (ballLX * segmentLX + ballLY * segmentLY) / abLen2 else 0f
            val tComp1 = tComp.coerceIn(0f, 1f)
            val closestLX = leftPivotX + tComp1 * segmentLX
            val closestLY = leftPivotY + tComp1 * segmentLY
            
            val collisionDistDx = ballX - closestLX
            val collisionDistDy = ballY - closestLY
            val distSq = collisionDistDx * collisionDistDx + collisionDistDy * collisionDistDy
            val interactionDistance = ballRadius + 6f
            
            // Contact distance is 14: the ball radius of 8 plus 6, a little over half the
            // 10-unit flipper stroke drawn by drawPinballBoard.
            if (distSq < interactionDistance * interactionDistance) {
                val distVal = sqrt(distSq)
                val nx = if (distVal > 0f) collisionDistDx / distVal else 0f
                // If the center lies exactly on the flipper line, the ball is pushed straight up.
                val ny = if (distVal > 0f) collisionDistDy / distVal else -1f
                // Snap ball exterior
                ballX = closestLX + nx * interactionDistance
                ballY = closestLY + ny * interactionDistance
                
                // Reflect direction
                val vNormal = ballVx * nx + ballVy * ny
                // A ball already moving away is only repositioned, with no change in speed and no
                // points.
                if (vNormal < 0) {
                    // Active flipper impulse: stronger kick while the flipper swings up
                    val activeKick = if (isLeftPaddleMovingUp) 11.5f else 2.5f
                    ballVx -= (vNormal - activeKick) * nx
                    ballVy -= (vNormal - activeKick) * ny
                    
                    if (isLeftPaddleMovingUp) {
                        // Only hits during the upswing score 80. The lane multiplier does not
                        // apply here.
                        score += 80
                        logEvent("KINETIC SLAP: SYSTEM KICK!")
                        spawnExplosion(ballX, ballY, 8, CyberCyan)
                        screenShakeAmount = 6f
                    }
                }
            }

            // Right paddle configurations Pivoting (274, 510)
            val rightPivotX = 274f
            // This pivot mirrors the left one. At rest (155°) the tip is at about (187.9, 550.1),
            // about 54 units from the left tip, so a ball can drain between them.
            val rightPivotY = 510f
            val rightRad = rightPaddleAngle * PI.toFloat() / 180f
            val rightTipX = rightPivotX + (cos(rightRad) * 95f)
            val rightTipY = rightPivotY + (sin(rightRad) * 95f)
            
            val segmentRX = rightTipX - rightPivotX
            val segmentRY = rightTipY - rightPivotY
            val ballRX = ballX - rightPivotX
            val ballRY = ballY - rightPivotY
            val rabLen2 = segmentRX * segmentRX + segmentRY * segmentRY
            
            val rtComp = if (rabLen2 > 0f) (ballRX * segmentRX + ballRY * segmentRY) / rabLen2 else 0f
            val rtComp1 = rtComp.coerceIn(0f, 1f)
            val closestRX = rightPivotX + rtComp1 * segmentRX
            val closestRY = rightPivotY + rtComp1 * segmentRY
            
            val rCollisionDistDx = ballX - closestRX
            val rCollisionDistDy = ballY - closestRY
            val rDistSq = rCollisionDistDx * rCollisionDistDx + rCollisionDistDy * rCollisionDistDy
            
            if (rDistSq < interactionDistance * interactionDistance) {
                val distVal = sqrt(rDistSq)
                val nx = if (distVal > 0f) rCollisionDistDx / distVal else 0f
                val ny = if (distVal > 0f) rCollisionDistDy / distVal else -1f
                ballX = closestRX + nx * interactionDistance
                ballY = closestRY + ny * interactionDistance
                
                val vNormal = ballVx * nx + ballVy * ny
                if (vNormal < 0) {
                    // The kick is the same as on the left, using the right flipper's own motion
                    // flag.
                    val activeKick = if (isRightPaddleMovingUp) 11.5f else 2.5f
                    ballVx -= (vNormal - activeKick) * nx
                    ballVy -= (vNormal - activeKick) * ny
                    
                    if (isRightPaddleMovingUp) {
                        score += 80
                        logEvent("KINETIC SLAP: SYSTEM KICK!")
                        spawnExplosion(ballX, ballY, 8, CyberMagenta)
                        screenShakeAmount = 6f
                    }
                }
            }

            // 10. Rollover Sensors (Minimum distance checkers)
            if (!lane1Lit) {
                // Each sensor is a square of half-width 18 around its point: (80, 90), (168, 70)
                // and (250, 90). The !laneLit guard gives each its 500 points once, with no
                // multiplier, until a reset.
                if (abs(ballX - 80f) < 18f && abs(ballY - 90f) < 18f) {
                    lane1Lit = true
                    score += 500
                    logEvent("ROLLOVER SIGMA ENGAGED (+500)")
                    spawnExplosion(80f, 90f, 6, CyberYellow)
                }
            }
            if (!lane2Lit) {
                if (abs(ballX - 168f) < 18f && abs(ballY - 70f) < 18f) {
                    lane2Lit = true
                    score += 500
                    logEvent("ROLLOVER PHI ENGAGED (+500)")
                    spawnExplosion(168f, 70f, 6, CyberYellow)
                }
            }
            if (!lane3Lit) {
                if (abs(ballX - 250f) < 18f && abs(ballY - 90f) < 18f) {
                    lane3Lit = true
                    score += 500
                    logEvent("ROLLOVER PSI ENGAGED (+500)")
                    spawnExplosion(250f, 90f, 6, CyberYellow)
                }
            }
            if (lane1Lit && lane2Lit && lane3Lit && laneMultiplier != 3) {
                // The multiplier stays at 3 until a reset sets it back to 1, so this runs and logs
                // once. It scales only slingshot and bumper points.
                laneMultiplier = 3
                logEvent("SENSORS SYNCED: CRITICAL TRIPLE COMBOS (x3 MULTIPLIER)")
            }

            // Screen Shake reduction
            if (screenShakeAmount > 0.1f) {
                // Shake decays by 15% per step. For example, 8 takes about 27 steps (0.43 s) to
                // fall below 0.1. It is then set to exactly 0, so the canvas offset stops
                // jittering.
                screenShakeAmount *= 0.85f
            } else {
                screenShakeAmount = 0f
            }

            // 11. Update Particle explosions
            for (i in particles.indices.reversed()) {
                // Walking the indices backwards lets removeAt drop entries without shifting any
                // that are still to be visited. copy writes a new element, so the state list sees
                // each change and redraws the particles.
                val p = particles[i]
                if (p.life <= 0.05f) {
                    particles.removeAt(i)
                } else {
                    particles[i] = p.copy(
                        x = p.x + p.vx,
                        y = p.y + p.vy,
                        life = p.life - 0.05f
                    )
                }
            }

            // 12. Manage lose events
            if (ballY > 592f && ballX < 322f) {
                // A drain is a ball below y = 592 left of the divider; the chute floor keeps chute
                // balls above that line. Lane lights and the multiplier carry over to the next
                // ball.
                ballsLeft -= 1
                CyberSoundManager.playGameOverSound()
                spawnExplosion(ballX, ballY, 20, CyberMagenta)
                if (ballsLeft <= 0) {
                    // The break ends this loop at once. Setting isGameOver would also cancel the
                    // effect at its next suspension.
                    handleGameCompletion()
                    break
                } else {
                    logEvent("CORE LOST: ROLLOUT STANDBY SYSTEM INITIATED")
                    // Reset under chute
                    ballX = 335f
                    ballY = 560f
                    ballVx = 0f
                    ballVy = 0f
                }
            }

            // Simulation step pace of ~60fps
            delay(16)
        }
    }

    // The closure is remembered once. It reads and writes through the delegated state properties,
    // so each call sees current values. Releasing with a ball anywhere else only resets the
    // charge. A tap shorter than one step launches at power 0, which leaves the ball resting.
    val onReleasePlunger: () -> Unit = remember {
        {
            // Only launch a ball resting in the chute
            if (ballX >= 322f && ballY >= 560f) {
                ballVx = 0f
                ballVy = -plungerPower
                logEvent("CORE LAUNCHED: POWER ${plungerPower.toInt()}")
                spawnExplosion(ballX, ballY, 10, CyberYellow)
            }
            plungerPower = 0f
            isPlungerCharging = false
        }
    }

    // Setting isGameOver back to false changes the effect key and starts a new physics loop.
    // Particles, flipper angles, shake and the high score keep their values. Any new state the
    // loop depends on must also be reset here.
    val onResetGame: () -> Unit = remember {
        {
            score = 0
            ballsLeft = 3
            isGameOver = false
            activeCoinsReward = 0
            ballX = 335f
            ballY = 560f
            ballVx = 0f
            ballVy = 0f
            lane1Lit = false
            lane2Lit = false
            lane3Lit = false
            laneMultiplier = 1
            logEvent("READY FOR LAUNCH...")
        }
    }
    // The column stacks the header, score panels, playfield, log and controls. The playfield's
    // weight(1f) gives it all the height the other rows leave.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CyberBlack, CyberDarkBg)))
            .retroScanlines()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top Header Banner
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF070414))
                .drawBehind {
                    // This draws a cyan divider along the bottom edge of the header, behind its
                    // contents.
                    drawLine(
                        color = CyberCyan.copy(alpha = 0.4f),
                        start = Offset(0f, size.height),
                        end = Offset(size.width, size.height),
                        strokeWidth = 2f
                    )
                }
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                IconButton(
                    onClick = onBack,
                    modifier = Modifier.testTag("pinball_back_button")
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = CyberCyan
                    )
                }
                Spacer(modifier = Modifier.width(6.dp))
                Column {
                    Text(
                        text = "SYS_PINBALL_STATION",
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = CyberCyan,
                            fontWeight = FontWeight.Black,
                            letterSpacing = 1.sp
                        )
                    )
                    Text(
                        text = "KINETIC QUANTUM CORE ACCELERATION",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberGreen,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            // Player Balance Capsule
            Surface(
                modifier = Modifier.border(1.dp, CyberYellow.copy(alpha = 0.5f), RoundedCornerShape(8.dp)).clip(RoundedCornerShape(8.dp)),
                color = CyberYellow.copy(alpha = 0.1f)
            ) {
                // This reflects the progress passed in, not the credits earned this game, until
                // the caller supplies a new progress.
                Text(
                    text = "CREDITS: $systemCredits",
                )
            }
        }

        // Score panels
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The panels read score, highScore and ballsLeft directly, so every change the loop
            // makes recomposes this part of the screen.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .border(1.dp, CyberPurple.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
                color = CyberCardBg.copy(alpha = 0.6f)
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text(text = "SCORE", color = CyberPurple, fontSize = 9.sp)
                    Text(text = "$score", color = CyberCyan, fontWeight = FontWeight.Bold)
                }
            }
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .border(1.dp, CyberPurple.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
                color = CyberCardBg.copy(alpha = 0.6f)
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text(text = "HIGH SCORE", color = CyberPurple, fontSize = 9.sp)
                    Text(text = "$highScore", color = CyberYellow, fontWeight = FontWeight.Bold)
                }
            }
            Surface(
                modifier = Modifier
                    .width(76.dp)
                    .border(1.dp, CyberMagenta.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
                color = CyberCardBg.copy(alpha = 0.6f)
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text(text = "BALLS", color = CyberMagenta, fontSize = 9.sp)
                    Text(text = "$ballsLeft", color = CyberMagenta, fontWeight = FontWeight.Bold)
                }
            }
        }

        // Playfield
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 4.dp)
                .border(2.dp, CyberPurple, RoundedCornerShape(16.dp))
                .neonBorder(CyberPurple.copy(alpha = 0.4f), RoundedCornerShape(16.dp), 15f)
                .clip(RoundedCornerShape(16.dp))
                .background(CyberBlack.copy(alpha = 0.95f))
        ) {
            // Each offset is uniform in [-a/2, a/2), taken in dp, for shake amount a. It is
            // computed at composition, so it changes only when this scope recomposes, and it is 0
            // once the shake has decayed.
            val shakeX = (Math.random() * screenShakeAmount - screenShakeAmount / 2f).toFloat()
            val shakeY = (screenShakeAmount * Math.random() - screenShakeAmount / 2f).toFloat()
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .offset(shakeX.dp, shakeY.dp)
                    .testTag("pinball_playfield_canvas")
            ) {
                // The State holders, not their values, are passed in. The flipper pivots and the
                // 95 length used in the physics step must match the drawing done there.
                drawPinballBoard(
                    lane1LitState, lane2LitState, lane3LitState,
                    bumper1Rad, bumper1X, bumper1Y, bumper2Rad, bumper2X, bumper2Y, bumper3Rad, bumper3X, bumper3Y,
                    bumper1FlashState, bumper2FlashState, bumper3FlashState,
                    leftPaddleAngleState, rightPaddleAngleState,
                    ballXState, ballYState, ballRadius,
                    plungerPowerState, particles, isGameOverState
                )
            }
        }

        // System log
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 6.dp)
                .border(1.dp, CyberCyan.copy(alpha = 0.2f), RoundedCornerShape(8.dp)),
            color = Color.Black
        ) {
            // This shows the single latest message from logEvent.
            Text(
                text = systemLog,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = CyberGreen,
                fontSize = 10.sp
            )
        }

        // Controls
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // A press sets the flag, and release or cancellation clears it.
            // waitForUpOrCancellation returns in both cases, so a flipper never stays stuck up.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(64.dp)
                    .neonBorder(CyberCyan, RoundedCornerShape(12.dp), 8f)
                    .border(1.dp, CyberCyan, RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .testTag("pinball_left_flipper_button")
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            awaitFirstDown()
                            leftPaddleActive = true
                            waitForUpOrCancellation()
                            leftPaddleActive = false
                        }
                    },
                color = if (leftPaddleActive) CyberCyan else CyberCyan.copy(alpha = 0.15f)
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "LEFT",
                        color = if (leftPaddleActive) CyberBlack else CyberCyan,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // The fixed 88 dp width sits between the two flipper buttons, which share the
            // remaining width equally.
            Surface(
                modifier = Modifier
                    .width(88.dp)
                    .height(64.dp)
                    .neonBorder(CyberYellow, RoundedCornerShape(12.dp), 8f)
                    .border(1.dp, CyberYellow, RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .testTag("pinball_plunger_button")
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            awaitFirstDown()
                            isPlungerCharging = true
                            // This message is replaced by the launch message when a ball is in the
                            // chute, and otherwise stays until another event logs.
                            logEvent("PLUNGER CHARGING...")
                            // waitForUpOrCancellation returns null when the gesture is
                            // cancelled; a cancelled press stops charging and launches nothing.
                            if (waitForUpOrCancellation() != null) onReleasePlunger()
                            else { isPlungerCharging = false; plungerPower = 0f }
                        }
                    },
                color = if (isPlungerCharging) CyberYellow else CyberYellow.copy(alpha = 0.15f)
            ) {
                // While charging, the label shows the whole part of the power, so the player sees
                // it rise in steps of 0.4 per frame.
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = if (isPlungerCharging) "${plungerPower.toInt()}" else "LAUNCH",
                        color = if (isPlungerCharging) CyberBlack else CyberYellow,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // This works like the left flipper button, setting rightPaddleActive for the length of
            // the press.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .height(64.dp)
                    .neonBorder(CyberMagenta, RoundedCornerShape(12.dp), 8f)
                    .border(1.dp, CyberMagenta, RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .testTag("pinball_right_flipper_button")
                    .pointerInput(Unit) {
                        awaitEachGesture {
                            awaitFirstDown()
                            rightPaddleActive = true
                            waitForUpOrCancellation()
                            rightPaddleActive = false
                        }
                    },
                color = if (rightPaddleActive) CyberMagenta else CyberMagenta.copy(alpha = 0.15f)
            ) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "RIGHT",
                        color = if (rightPaddleActive) CyberBlack else CyberMagenta,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }

    // The empty onDismissRequest means a back press or an outside tap does nothing, so the dialog
    // closes only through PLAY AGAIN, which clears isGameOver, or EXIT.
    if (isGameOver) {
        Dialog(onDismissRequest = {}) {
            Surface(
                modifier = Modifier.border(2.dp, CyberMagenta, RoundedCornerShape(16.dp)),
                shape = RoundedCornerShape(16.dp),
                color = CyberCardBg
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(text = "GAME OVER", color = CyberMagenta, fontWeight = FontWeight.Black)
                    Text(text = "FINAL SCORE: $score", color = CyberCyan)
                    Text(text = "CREDITS EARNED: +$activeCoinsReward", color = CyberYellow)
                    // This resets the game state, and the dialog disappears because isGameOver is
                    // now false.
                    Button(onClick = onResetGame) {
                        Text(text = "PLAY AGAIN")
                    }
                    Button(onClick = onBack) {
                        Text(text = "EXIT")
                    }
                }
            }
        }
    }
}

// Composables that draw the credits label and the SCORE, HIGH SYSTEM TARGET and BALL CORE
// readouts of the pinball screen.

@Composable
private fun CreditsText(systemCredits: Int) {
    // This shows the balance followed by the CR suffix, in the yellow credit style.
    Text(
        text = "$systemCredits CR",
        style = MaterialTheme.typography.bodyMedium.copy(
            color = CyberYellow,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 11.sp
        ),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

/**
 * Passing the holder lets the value be read inside this composable, so a score change recomposes
 * only this column and not the caller.
 */
@Composable
private fun ScoreColumn(scoreState: MutableState<Int>) {
    val score by scoreState
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(8.dp)
    ) {
        Text(
            text = "SCORE",
            color = CyberGray,
            fontWeight = FontWeight.Bold,
            fontSize = 8.sp,
        )
        // %06d pads to six digits; for example, 4250 prints as 004250. Scores above 999999 print
        // in full, which makes the text wider.
        Text(
            text = String.format("%06d", score),
            color = CyberWhite,
            fontWeight = FontWeight.Black,
            fontSize = 16.sp,
            modifier = Modifier.testTag("pinball_score_view")
        )
    }
}

/**
 * This is the same layout as ScoreColumn, reading the high score holder in cyan.
 */
@Composable
private fun HighScoreColumn(highScoreState: MutableState<Int>) {
    val highScore by highScoreState
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(8.dp)
    ) {
        Text(
            text = "HIGH SYSTEM TARGET",
            color = CyberGray,
            fontWeight = FontWeight.Bold,
            fontSize = 8.sp,
        )
        Text(
            text = String.format("%06d", highScore),
            color = CyberCyan,
            fontWeight = FontWeight.Black,
            fontSize = 16.sp,
        )
    }
}

/**
 * String.repeat rejects a negative count, so ballsLeft must stay at zero or above. For example, 2
 * gives two icons.
 */
@Composable
private fun BallsColumn(ballsLeftState: MutableState<Int>) {
    val ballsLeft by ballsLeftState
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(8.dp)
    ) {
        Text(
            text = "BALL CORE",
            color = CyberGray,
            fontWeight = FontWeight.Bold,
            fontSize = 8.sp,
        )
        // One icon per remaining ball; no balls left shows the failure label instead
        val bIcon = "⚪".repeat(ballsLeft).ifEmpty { "CORE FAIL" }
        Text(
            text = bIcon,
            color = CyberMagenta,
            fontWeight = FontWeight.Bold,
            fontSize = 10.sp,
        )
    }
}

// Game-over card: final score summary plus the back and retry buttons.
@Composable
fun GameOverCard(
    scoreState: MutableState<Int>,
    activeCoinsRewardState: MutableState<Int>,
    onBack: () -> Unit,
    onResetGame: () -> Unit
) {
    // The card only shows the holders it is given and forwards the button taps to onBack and
    // onResetGame. It keeps no state of its own.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp)
            .neonBorder(CyberMagenta, RoundedCornerShape(16.dp))
            .border(2.dp, CyberMagenta, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        color = CyberBlack
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "SYS_COLLAPSE: GAME OVER",
                style = MaterialTheme.typography.titleMedium.copy(color = CyberMagenta, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            )
            Spacer(Modifier.height(14.dp))
            Text(
                "KINETIC SHUTDOWN SIGNAL DETECTED.\nBALL RESOURCES DEPLETED.",
                color = CyberWhite.copy(alpha = 0.8f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(18.dp))

            // Final scores display
            Surface(
                modifier = Modifier.fillMaxWidth().border(1.dp, CyberCyan.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
                color = CyberCardBg.copy(alpha = 0.6f)
            ) {
                // The holders pass straight through, so the summary reads them and recomposes by
                // itself.
                GameOverScoreSummary(scoreState, activeCoinsRewardState)
            }

            Spacer(Modifier.height(20.dp))
            // The buttons are weighted 1 to 1.2, so the retry button gets 1.2 / 2.2, about 55% of
            // the row width after the 12 dp gap.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Button(
                    modifier = Modifier.weight(1f).testTag("pinball_gameover_back_button"),
                    onClick = { onBack() },
                    colors = ButtonDefaults.buttonColors(containerColor = CyberCardBg),
                    border = BorderStroke(1.dp, CyberWhite.copy(alpha = 0.15f))
                ) {
                    Text("TERMINATE")
                }
                Button(
                    modifier = Modifier.weight(1.2f).testTag("pinball_gameover_retry_button"),
                    onClick = { onResetGame() },
                    colors = ButtonDefaults.buttonColors(containerColor = CyberMagenta),
                    border = BorderStroke(1.dp, CyberWhite.copy(alpha = 0.25f))
                ) {
                    Text("REBOOT_SEQ")
                }
            }
        }
    }
}

@Composable
fun GameOverScoreSummary(scoreState: MutableState<Int>, activeCoinsRewardState: MutableState<Int>) {
    // Reading through delegates means a change to either holder recomposes this summary.
    val score by scoreState
    val activeCoinsReward by activeCoinsRewardState

    // Score display
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "ACQUIRED SCORE",
            color = CyberGray,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold
        )
        // This is the same six-digit zero padding as the score readout; for example, 950 prints as
        // 000950.
        Text(
            "%06d".format(score),
            color = CyberCyan,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black
        )
        // The coin row appears only for a positive reward, so a score under 100, which pays 0,
        // shows the score alone.
        if (activeCoinsReward > 0) {
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "🪙",
                    fontSize = 16.sp
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = "+${activeCoinsReward} CR LOADED",
                    color = CyberYellow,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
