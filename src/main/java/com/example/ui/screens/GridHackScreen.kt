/*
 * Runs a paid reflex minigame on a 3x3 grid: starting costs 20 credits through the view model,
 * then one random cell glows and must be tapped before a shrinking timer runs out. All round state
 * lives in remembered Compose state inside GridHackScreen. The start lambda, the tap handler and a
 * LaunchedEffect timer loop read and write that shared state, and the UI redraws from it. Each
 * correct tap adds 5 credits to a round total, shortens the time limit and moves the glow to a
 * different cell. A wrong tap or a timeout ends the round, and only then is any positive round
 * total paid out through the view model.
 */
package com.example.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.entity.PlayerProgress
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberHeader
import com.example.ui.theme.CyberFooter
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.TierProgressionBar
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import com.example.ui.viewmodel.GameViewModel

import kotlin.math.pow
import kotlin.random.Random

import kotlinx.coroutines.delay

/**
 * Round phases: IDLE before the first start, PLAYING while the timer runs and cells accept taps,
 * and GAME_OVER after a miss or timeout until the player starts again.
 */
enum class HackState { IDLE, PLAYING, GAME_OVER }

/**
 * Takes the player's saved progress, which may be null, for the credit balance and unlocked tier.
 * Credit changes go only through viewModel calls and come back in as a new progress value, and
 * onBack is wired to the toolbar back button.
 */
@Composable
fun GridHackScreen(
    viewModel: GameViewModel,
    progress: PlayerProgress?,
    onBack: () -> Unit
) {
    // With no progress loaded, the screen acts as if the player has 0 credits, so starting is
    // refused, and it shows tier 1.
    val coins = progress?.coins ?: 0
    val maxUnlockedLevel = progress?.maxUnlockedLevel ?: 1
    
    val coroutineScope = rememberCoroutineScope()

    // Game States
    var gameState by remember { mutableStateOf(HackState.IDLE) }
    // score counts correct taps in the current round and also drives the speed-up formula.
    // coinsEarnedThisRound is always 5 times score and is held back until the round ends.
    var score by remember { mutableStateOf(0) }
    var coinsEarnedThisRound by remember { mutableStateOf(0) }
    var activeCellIndex by remember { mutableStateOf<Int?>(null) }
    // Both timers start at 1200 ms. timeMaxMs is the current per-node limit and is kept so the
    // timer bar can draw timeRemainingMs as a fraction of it.
    var timeRemainingMs by remember { mutableStateOf(1200f) }
    var timeMaxMs by remember { mutableStateOf(1200f) }
    var logText by remember { mutableStateOf("READY TO SHIFT NETWORKS") }

    // start match
    val startTheTrial = remember(coins, viewModel) {
        {
            // The check uses the coins value captured when this lambda was built, which is why the
            // remember is keyed on coins. A stale balance would let a start through or refuse it
            // wrongly.
            if (coins >= 20) {
                // The fee is taken before the round begins and is not returned. At 5 credits per
                // node, the player needs 4 correct taps just to win the 20 back.
                viewModel.deductGambleBet(20, "SYSTEM ENCRYPTED: TRANSFERRED 20 CR ENTRY FEE")
                gameState = HackState.PLAYING
                score = 0
                coinsEarnedThisRound = 0
                timeMaxMs = 1200f
                timeRemainingMs = 1200f
                // Setting a non-null cell together with PLAYING changes the LaunchedEffect keys,
                // which launches the timer loop for the first node.
                activeCellIndex = Random.nextInt(9)
                logText = "INTRUSION ACTIVE: TOUCH GLOWING NODE!"
            } else {
                logText = "INSUFFICIENT FUNDS: NEED 20 CR"
            }
        }
    }

    // Match Loop Timer
    LaunchedEffect(gameState, activeCellIndex) {
        // The effect restarts whenever gameState or activeCellIndex changes, cancelling any
        // running loop. A new node therefore always starts a fresh countdown, and leaving PLAYING
        // stops it.
        if (gameState == HackState.PLAYING && activeCellIndex != null) {
            val stepTime = 25 // ms per tick
            // Ticks every 25 ms, so a full 1200 ms limit takes 48 ticks. delay only guarantees at
            // least that wait, so real time per node can run a little longer.
            while (timeRemainingMs > 0 && gameState == HackState.PLAYING) {
                delay(stepTime.toLong())
                timeRemainingMs -= stepTime
            }
            
            // The PLAYING check is repeated because the loop also exits after a wrong tap has
            // already ended the round, and that path has already paid out.
            if (timeRemainingMs <= 0 && gameState == HackState.PLAYING) {
                // Timeout failure
                gameState = HackState.GAME_OVER
                logText = "DOCK TIMEOUT: ENCRYPTION SHUTDOWN"
                activeCellIndex = null
                // Payout happens once, at round end, and is skipped for a zero total so no empty
                // reward is sent.
                if (coinsEarnedThisRound > 0) {
                    viewModel.addGambleReward(coinsEarnedThisRound, "HACK COMPLETE: LOADED $coinsEarnedThisRound CR TO MAIN FRAME")
                }
            }
        }
    }

    // Node selection
    val onCellTap = remember(viewModel) {
        { index: Int ->
            if (gameState == HackState.PLAYING) {
                // The handler is remembered only on viewModel, yet it still sees current values.
                // gameState, activeCellIndex and the others are read through their state holders
                // on each call rather than captured as fixed values.
                if (index == activeCellIndex) {
                    // Success
                    score++
                    coinsEarnedThisRound += 5
                    logText = "NODE INTRUSION: SUCCESS (+5 CR)"
                    
                    // Speed up
                    timeMaxMs = (0.96.pow(score).toFloat() * 1200f).coerceAtLeast(400f)
                    // The limit just computed is 1200 × 0.96^score, floored at 400 ms: score 1
                    // gives 1152, score 10 about 798 and score 26 about 415. From score 27 on
                    // (about 399), the floor holds it at 400. Resetting the remaining time here
                    // refills the bar for the new node.
                    timeRemainingMs = timeMaxMs
                    
                    // Pick new cell
                    var nextRandom = Random.nextInt(9)
                    // Rerolls until the new index differs from the current one, so the glow always
                    // moves and activeCellIndex always changes, which is what relaunches the timer
                    // effect. With 8 other cells to land on, the loop ends quickly.
                    while (activeCellIndex == nextRandom) {
                        nextRandom = Random.nextInt(9)
                    }
                    activeCellIndex = nextRandom
                } else {
                    // Failure (wrong cell clicked)
                    gameState = HackState.GAME_OVER
                    // A tap on any non-glowing cell ends the round at once. Clearing
                    // activeCellIndex removes the highlight from every cell.
                    logText = "MISSED NODE: MALWARE DETECTED"
                    activeCellIndex = null
                    if (coinsEarnedThisRound > 0) {
                        viewModel.addGambleReward(coinsEarnedThisRound, "SYSTEM EXPELLED: SAVED $coinsEarnedThisRound CR")
                    }
                }
            }
        }
    }

    // Lays out a full-screen column: shared header and tier bar, a toolbar, then a scrollable
    // arena that takes the leftover height through weight, and the shared footer below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CyberBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
            .retroScanlines()
    ) {
        // Status Bars
        CyberHeader(maxUnlocked = maxUnlockedLevel)
        TierProgressionBar(maxUnlocked = maxUnlockedLevel)

        // Toolbar Area
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(40.dp)
                    .border(1.dp, CyberMagenta.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                    .background(CyberDarkBg)
                    .testTag("grid_hack_back_button")
            ) {
                BackIcon()
            }

            Text(
                text = "NEON GRID HACK",
                style = MaterialTheme.typography.titleMedium.copy(
                    color = CyberWhite,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp
                ),
                textAlign = TextAlign.Center
            )

            // Coin Display Balance
            Surface(
                color = Color(0xFF1B1B10).copy(alpha = 0.8f),
                modifier = Modifier
                    .neonBorder(CyberYellow, RoundedCornerShape(8.dp), 12f)
                    .border(1.dp, CyberYellow.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp)) {
                    Text("🪙", fontSize = 16.sp, modifier = Modifier.padding(end = 6.dp))
                    Column {
                        Text("CREDITS", style = MaterialTheme.typography.labelSmall.copy(color = CyberYellow.copy(alpha = 0.8f), fontSize = 8.sp, fontWeight = FontWeight.Bold))
                        // Pads the balance to at least four digits, so 7 shows as 0007 while 12345
                        // prints in full.
                        Text("%04d CR".format(coins), style = MaterialTheme.typography.bodyMedium.copy(color = CyberWhite, fontSize = 12.sp, fontWeight = FontWeight.Black))
                    }
                }
            }
        }

        Divider(color = CyberCyan.copy(alpha = 0.15f), thickness = 1.dp)

        // Main Battle Arena
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Scoreboard
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, CyberCyan.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                    .background(CyberDarkBg.copy(alpha = 0.7f))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.SpaceAround
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("CURRENT SCORE", style = MaterialTheme.typography.labelSmall, color = CyberGray)
                    Text("$score", style = MaterialTheme.typography.titleMedium, color = CyberCyan, fontWeight = FontWeight.Bold)
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("CR ACCUMULATED", style = MaterialTheme.typography.labelSmall, color = CyberGray)
                    Text("+$coinsEarnedThisRound CR", style = MaterialTheme.typography.titleMedium, color = CyberGreen, fontWeight = FontWeight.Bold)
                }
            }

            // Hack Dashboard Log Panel
            Surface(
                color = CyberBlack.copy(alpha = 0.8f),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .border(1.dp, CyberMagenta.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
            ) {
                // The status line turns magenta only in GAME_OVER, so failure messages stand out
                // from the cyan messages shown during play and at idle.
                Text(
                    text = "» STATUS: $logText",
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = if (gameState == HackState.GAME_OVER) CyberMagenta else CyberCyan,
                        fontWeight = FontWeight.Bold,
                        fontSize = 11.sp
                    ),
                    modifier = Modifier.padding(10.dp),
                    textAlign = TextAlign.Center
                )
            }

            // Neon Timer Bar
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(6.dp)
                    .border(1.dp, CyberGray.copy(alpha = 0.2f), RoundedCornerShape(3.dp))
                    .background(CyberBlack)
            ) {
                if (gameState == HackState.PLAYING) {
                    // Fraction of the current node's limit still left: 600 of 1200 ms gives 0.5
                    // and a half-width bar. Below 0.4, such as 400 of 1152, the bar switches to
                    // magenta. The fill is drawn only while PLAYING, leaving an empty track
                    // otherwise.
                    val percentage = timeRemainingMs / timeMaxMs
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(percentage)
                            .fillMaxHeight()
                            .background(if (percentage > 0.4f) CyberCyan else CyberMagenta)
                    )
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            // 3x3 Arena Panel
            Box(
                modifier = Modifier
                    .size(250.dp)
                    .border(2.dp, CyberMagenta.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Builds three equally weighted rows of three equally weighted cells, so the
                    // grid fills the padded 250 dp box evenly.
                    for (row in 0..2) {
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            for (col in 0..2) {
                                // Maps row and column to 0..8, matching the Random.nextInt(9)
                                // range used to pick the glowing cell; for example, row 1, col 2
                                // is index 5.
                                val index = row * 3 + col
                                val isCurrentActive = activeCellIndex == index
                                
                                // Pulse animation per tile (value not applied)
                                val infiniteTransition = rememberInfiniteTransition(label = "pulse")
                                val scaleValue by infiniteTransition.animateFloat(
                                    initialValue = 0.96f,
                                    targetValue = 1.04f,
                                    animationSpec = infiniteRepeatable(
                                        animation = tween(400, easing = LinearEasing),
                                        repeatMode = RepeatMode.Reverse
                                    ),
                                    label = "active_scale"
                                )

                                // Keeps one stable click lambda per cell, rebuilt only if the tap
                                // handler or the index changes.
                                val cellClick = remember(onCellTap, index) { { onCellTap(index) } }
                                
                                // Taps are disabled outside PLAYING, and the handler checks the
                                // state again, so an idle or finished grid ignores input.
                                Surface(
                                    shape = RoundedCornerShape(12.dp),
                                    color = if (isCurrentActive) CyberCyan.copy(alpha = 0.2f) else CyberDarkBg.copy(alpha = 0.4f),
                                    modifier = Modifier
                                        .weight(1f)
                                        .fillMaxHeight()
                                        .clickable(enabled = gameState == HackState.PLAYING, onClick = cellClick)
                                        .then(
                                            if (isCurrentActive) {
                                                Modifier
                                                    .neonBorder(CyberCyan, RoundedCornerShape(12.dp), glowRadius = 8f)
                                                    .border(2.dp, CyberCyan, RoundedCornerShape(12.dp))
                                            } else {
                                                Modifier.border(1.dp, CyberPurple.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                                            }
                                        )
                                ) {
                                    Box(
                                        modifier = Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            text = if (isCurrentActive) "⚡" else "▪",
                                            fontSize = if (isCurrentActive) 24.sp else 16.sp,
                                            color = if (isCurrentActive) CyberCyan else CyberPurple.copy(alpha = 0.5f),
                                            fontWeight = FontWeight.Black
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Start controls show in IDLE and GAME_OVER, while PLAYING shows only a hint line in
            // their place.
            if (gameState != HackState.PLAYING) {
                // IDLE or GAME OVER Menu
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = "ENTRY CHARGE: 20 CR",
                        style = MaterialTheme.typography.labelSmall.copy(color = CyberYellow.copy(alpha = 0.8f)),
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    
                    // After a round, the button stays enabled even below 20 credits. Pressing it
                    // then runs the start lambda, which only posts the insufficient-funds message.
                    // The glow and container colour follow the balance alone.
                    val buttonEnabled = coins >= 20 || gameState == HackState.GAME_OVER
                    val startHackClick = remember(startTheTrial) { { startTheTrial() } }
                    
                    Button(
                        onClick = startHackClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp)
                            .neonBorder(if (coins >= 20) CyberMagenta else Color.Transparent, RoundedCornerShape(8.dp)),
                        enabled = buttonEnabled,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (coins >= 20) CyberMagenta else CyberGray.copy(alpha = 0.3f),
                            contentColor = CyberWhite
                        )
                    ) {
                        // The label switches to the retry wording after the first round ends,
                        // since IDLE is only the state before any round has been played.
                        Text(
                            text = if (gameState == HackState.GAME_OVER) "RETRY INTRUSION CYCLE" else "INITIATE CORE SHIFT",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Black)
                        )
                    }
                }
            } else {
                Text(
                    text = "STAY FOCUSED: TAP GLOWING NODES",
                    style = MaterialTheme.typography.labelMedium.copy(color = CyberGray),
                    modifier = Modifier.padding(bottom = 12.dp),
                    textAlign = TextAlign.Center
                )
            }
        }

        CyberFooter()
    }
}

/**
 * Draws the back arrow in magenta. The AutoMirrored variant flips in right-to-left layouts.
 */
@Composable
private fun BackIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "Back",
        tint = CyberMagenta
    )
}
