/*
 * Runs a three-reel slot game: the player picks a bet from a fixed list, the bet is charged
 * through the view model, and the reels cycle. When all three reels land on the same paying
 * symbol, the win is credited through the view model. All game state lives in remembered Compose
 * state inside QuantumReelsScreen: the bet index, each reel's symbol index and spinning flag, a
 * shared spinning flag, the status text and the last win. A spin click runs spinReels, which
 * deducts first, then launches a coroutine that randomizes the reels, stops them left to right,
 * pays out and finally clears the spinning flag. The balance shown and checked comes only from the
 * progress argument, so it changes only when the caller supplies a new progress value.
 */
package com.example.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.CyberHeader
import com.example.ui.theme.TierProgressionBar
import com.example.ui.theme.CyberFooter
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import com.example.ui.viewmodel.GameViewModel

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun QuantumReelsScreen(
    viewModel: GameViewModel,
    progress: PlayerProgress?,
    onBack: () -> Unit
) {
    // A null progress falls back to 0 coins, which is below the smallest bet of 10, so the spin
    // button stays disabled until progress arrives.
    val coins = progress?.coins ?: 0
    // Falls back to level 1 for the header and tier bar when progress is null.
    val maxLevel = progress?.maxUnlockedLevel ?: 1

    // The scope is tied to this composable, so leaving the screen mid-spin cancels the spin
    // coroutine at its next delay; by then the bet has already been deducted and the payout step
    // does not run.
    val coroutineScope = rememberCoroutineScope()

    // Available bets
    val betOptions = listOf(10, 25, 50, 100, 250)
    // Stores a position in betOptions rather than the amount, starting at 0 so the default bet is
    // 10 CR; it survives recomposition but resets when the screen leaves composition.
    var selectedBetIndex by remember { mutableStateOf(0) }
    // The payout inside the coroutine reads this same captured value, so the bet that is
    // multiplied is the one that was deducted, even if recomposition happens mid-spin.
    val currentBet = betOptions[selectedBetIndex]

    // Symbols
    val symbols = remember {
        // Each ReelSymbol is built from an icon, a name, a payout weight and a colour, as they are
        // read below; the reel indices point into this list, and remember keeps the same list
        // across recompositions.
        listOf(
            ReelSymbol("❌", "GLITCH", 0, CyberGray),
            ReelSymbol("💾", "CORE", 3, CyberCyan),
            ReelSymbol("📡", "PULSE", 5, CyberMagenta),
            ReelSymbol("🪙", "CREDIT", 10, CyberYellow),
            ReelSymbol("💎", "DIAMOND", 25, CyberGreen)
        )
    }

    // Reel indices
    var reel1Index by remember { mutableStateOf(1) }
    // The three reel indices start at 1, 2 and 3, so the idle screen shows CORE, PULSE and CREDIT
    // rather than a matching row; later values come from symbols.indices.random(), which keeps
    // them within the five entries.
    var reel2Index by remember { mutableStateOf(2) }
    var reel3Index by remember { mutableStateOf(3) }

    // These per-reel flags only drive each reel box's dimmed background and bright border; they
    // are cleared one at a time as each reel locks in.
    var isReel1Spinning by remember { mutableStateOf(false) }
    var isReel2Spinning by remember { mutableStateOf(false) }
    var isReel3Spinning by remember { mutableStateOf(false) }

    // Shared lock that blocks a second launch in spinReels and disables the spin button and the
    // bet chips until the coroutine finishes.
    var isSpinning by remember { mutableStateOf(false) }
    // Shown in the result panel; its text also helps pick the panel colour, since a message
    // starting with "WAVE" is drawn in gray.
    var resultMessage by remember { mutableStateOf("READY FOR MATRIX SPIN") }
    // Three-way state: null means a spin is running or none has finished yet, 0 means the last
    // spin lost, and a positive value is the credited payout, which turns the result panel green.
    var lastWinAmount by remember { mutableStateOf<Int?>(null) }

    // Plain lambda rebuilt on each recomposition: coins and currentBet are values captured from
    // that composition, while isSpinning and the other delegated state variables are read and
    // written live through their State objects.
    val spinReels = {
        if (!isSpinning) {
            // Matches the isFunded check on the button; for example, with 40 coins the 50 CR bet
            // fails here, only the message changes and nothing is deducted.
            if (coins >= currentBet) {
                // Deduct bet
                viewModel.deductGambleBet(currentBet, "QUANTUM SLOT: CONVERGING $currentBet CR FREQUENCY")
                
                // Set synchronously before the coroutine starts, so a second click that arrives
                // before the next frame already sees true and does nothing.
                isSpinning = true
                // Clearing to null keeps the panel from staying green for a previous win while the
                // reels run.
                lastWinAmount = null
                resultMessage = "ALIGNING PARTICLES..."

                isReel1Spinning = true
                isReel2Spinning = true
                isReel3Spinning = true

                // Each tick lasts 80 ms: 10 ticks lock reel 1 at about 800 ms, 5 more lock reel 2
                // at about 1200 ms, and 5 more lock reel 3 at about 1600 ms. Each reel's final
                // symbol is the last random index written before its flag was cleared.
                coroutineScope.launch {
                    // Reels cycle through random symbols and lock in one after another
                    repeat(10) {
                        reel1Index = symbols.indices.random()
                        reel2Index = symbols.indices.random()
                        reel3Index = symbols.indices.random()
                        delay(80)
                    }
                    // From here on reel 1 keeps its last index; only reels 2 and 3 keep changing.
                    isReel1Spinning = false
                    repeat(5) {
                        reel2Index = symbols.indices.random()
                        reel3Index = symbols.indices.random()
                        delay(80)
                    }
                    isReel2Spinning = false
                    repeat(5) {
                        reel3Index = symbols.indices.random()
                        delay(80)
                    }
                    isReel3Spinning = false

                    // The result is read from the same index state the reels display, so the
                    // payout matches the symbols on screen.
                    val first = symbols[reel1Index]
                    val second = symbols[reel2Index]
                    val third = symbols[reel3Index]
                    // Only a full triple pays: bet times the symbol's weight, e.g. 25 CR on
                    // three CREDIT gives 250 CR. Each reel is uniform over five symbols, so any
                    // triple comes up 5 times in 125. GLITCH has weight 0, so its triple
                    // yields 0 and is reported as a loss.
                    val payout = if (first == second && second == third) currentBet * first.weight else 0

                    // A GLITCH triple falls into the else branch because its payout is 0, so it
                    // shows the same loss message as mixed symbols.
                    if (payout > 0) {
                        // Called only for a positive payout, with the matched symbol's name in the
                        // label; for example, three DIAMOND on a 100 CR bet credits 2500 CR.
                        viewModel.addGambleReward(payout, "QUANTUM SLOT: ALIGNED ${first.name} x3")
                        lastWinAmount = payout
                        resultMessage = "ALIGNMENT COMPLETE: +$payout CR"
                    } else {
                        lastWinAmount = 0
                        resultMessage = "WAVE COLLAPSED: NO ALIGNMENT"
                    }
                    // Cleared last, after the reward call and the messages, so the button and
                    // chips re-enable only once the result is final.
                    isSpinning = false
                }
            } else {
                // Only the message changes here; isSpinning and lastWinAmount keep their values,
                // so the panel colour is still decided by the previous lastWinAmount.
                resultMessage = "INSUFFICIENT FUNDS: CHOOSE LOWER BET"
            }
        }
    }

    // Full-screen vertical stack: header, tier bar, title row, divider, a scrollable game area
    // weighted to fill the remaining height, and the footer at the bottom.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(CyberBlack)
            .statusBarsPadding()
            .navigationBarsPadding()
            .retroScanlines()
    ) {
        // Both the header and the tier bar take the same maxLevel derived from progress.
        CyberHeader(maxUnlocked = maxLevel)
        TierProgressionBar(maxUnlocked = maxLevel)

        // Top Live Playfield / Header Bar with back button and game title
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Back only calls onBack; it neither waits for nor stops a running spin.
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(40.dp)
                    .border(1.dp, CyberCyan.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                    .background(CyberDarkBg)
                    .testTag("quantum_reels_back_button")
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Back",
                    tint = CyberCyan
                )
            }

            Text(
                text = "QUANTUM ALIGNMENT STACKS",
                style = MaterialTheme.typography.titleMedium.copy(
                    color = CyberWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp
                ),
                textAlign = TextAlign.Center
            )

            // Credits pill
            Surface(
                modifier = Modifier
                    .neonBorder(CyberYellow, RoundedCornerShape(8.dp), 12f)
                    .border(1.dp, CyberYellow.copy(alpha = 0.3f), RoundedCornerShape(8.dp)),
                color = Color(0xFF1B1B10).copy(alpha = 0.8f)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("🪙", fontSize = 16.sp, modifier = Modifier.padding(end = 6.dp))
                    Column {
                        Text(
                            text = "CREDITS",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = CyberYellow.copy(alpha = 0.8f),
                                fontSize = 8.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        // Zero-padded to at least four digits, so 75 coins shows "0075 CR";
                        // balances above 9999 simply print wider.
                        Text(
                            text = "%04d CR".format(coins),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = CyberWhite,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Black
                            )
                        )
                    }
                }
            }
        }

        Divider(thickness = 1.dp, color = CyberCyan.copy(alpha = 0.15f))

        // weight(1f) gives this column the space between divider and footer, and verticalScroll
        // keeps the bet chips and spin button reachable on short screens.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Instruction Box
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, CyberCyan.copy(alpha = 0.15f), RoundedCornerShape(8.dp)),
                color = CyberDarkBg.copy(alpha = 0.5f)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        text = "MATCH THREE SYMBOLS TO MULTIPLY YOUR BET",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberCyan,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }

            // Result messages panel
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, CyberMagenta.copy(alpha = 0.25f), RoundedCornerShape(12.dp)),
                color = CyberBlack.copy(alpha = 0.9f)
            ) {
                // Colour rule: green for a positive lastWinAmount, gray for the "WAVE" loss
                // message, and cyan for the ready, aligning and funds messages.
                Text(
                    text = "» SYSTEM MON: $resultMessage",
                    modifier = Modifier.padding(14.dp),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Black,
                        color = if (lastWinAmount != null && lastWinAmount!! > 0) CyberGreen else if (resultMessage.startsWith("WAVE")) CyberGray else CyberCyan
                    )
                )
            }

            // THE SLOT REELS CANVAS
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .border(2.dp, CyberCyan.copy(alpha = 0.25f), RoundedCornerShape(16.dp))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Reel 1
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isReel1Spinning) CyberDarkBg.copy(alpha = 0.3f) else CyberDarkBg)
                        .border(1.dp, if (isReel1Spinning) CyberCyan else CyberCyan.copy(alpha = 0.2f), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Reading reel1Index here makes this box recompose on every change, so each 80
                    // ms tick redraws the reel with the new symbol.
                    val symbol = symbols[reel1Index]
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // animateContentSize smooths the size change when an icon of a different
                        // width replaces the previous one.
                        Text(
                            text = symbol.icon,
                            fontSize = 60.sp,
                            modifier = Modifier.animateContentSize()
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = symbol.name,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = symbol.color,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.sp
                            )
                        )
                    }
                }

                // Reel 2
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isReel2Spinning) CyberDarkBg.copy(alpha = 0.3f) else CyberDarkBg)
                        .border(1.dp, if (isReel2Spinning) CyberMagenta else CyberMagenta.copy(alpha = 0.2f), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Same layout as reel 1, driven by reel2Index and isReel2Spinning, with a
                    // magenta border.
                    val symbol = symbols[reel2Index]
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = symbol.icon,
                            fontSize = 60.sp,
                            modifier = Modifier.animateContentSize()
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = symbol.name,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = symbol.color,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.sp
                            )
                        )
                    }
                }

                // Reel 3
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isReel3Spinning) CyberDarkBg.copy(alpha = 0.3f) else CyberDarkBg)
                        .border(1.dp, if (isReel3Spinning) CyberYellow else CyberYellow.copy(alpha = 0.2f), RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // Same layout again, driven by reel3Index and isReel3Spinning, with a yellow
                    // border; this reel is the last to lock.
                    val symbol = symbols[reel3Index]
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = symbol.icon,
                            fontSize = 60.sp,
                            modifier = Modifier.animateContentSize()
                        )
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = symbol.name,
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = symbol.color,
                                fontWeight = FontWeight.Black,
                                letterSpacing = 1.sp
                            )
                        )
                    }
                }
            }

            // Bet Adjuster strip
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "SELECT RECONVERGENCE BET AMOUNT:",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = CyberGray,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp
                    ),
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // One equally weighted chip per bet option; a click only changes
                    // selectedBetIndex and is disabled during a spin. Unaffordable bets can still
                    // be selected, and the spin button then greys out.
                    betOptions.forEachIndexed { index, bet ->
                        val selected = index == selectedBetIndex
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(enabled = !isSpinning) { selectedBetIndex = index }
                                .border(
                                    1.dp,
                                    if (selected) CyberCyan else CyberPurple.copy(alpha = 0.3f),
                                    RoundedCornerShape(6.dp)
                                ),
                            shape = RoundedCornerShape(6.dp),
                            color = if (selected) CyberCyan.copy(alpha = 0.25f) else CyberBlack
                        ) {
                            Text(
                                "${bet} CR",
                                modifier = Modifier.padding(vertical = 10.dp),
                                style = MaterialTheme.typography.labelSmall.copy(
                                    fontWeight = FontWeight.Black,
                                    color = if (selected) CyberCyan else CyberWhite.copy(alpha = 0.6f),
                                    textAlign = TextAlign.Center
                                )
                            )
                        }
                    }
                }
            }

            // ALIGN SPIN button
            val isFunded = coins >= currentBet && !isSpinning
            // isFunded combines the balance and the spin lock; for example, 30 coins with the 25
            // CR bet enables the button, but switching to 50 CR greys it out and removes its neon
            // border.
            Button(
                onClick = spinReels,
                enabled = isFunded,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .neonBorder(if (isFunded) CyberMagenta else Color.Transparent, RoundedCornerShape(8.dp)),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isFunded) CyberMagenta else CyberGray.copy(alpha = 0.2f),
                    contentColor = CyberWhite
                )
            ) {
                // The label shows the converging text for the whole spin, because isSpinning stays
                // true until the coroutine's last step.
                Text(
                    text = if (isSpinning) "CONVERGING WAVE FUNCTIONS..." else "ALIGN QUANTUM FREQUENCY",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Black
                    )
                )
            }
        }

        // Hub Footer
        CyberFooter()
    }
}
