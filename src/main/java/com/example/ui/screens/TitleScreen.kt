/*
 * Draws the title hub, the main menu of the game. It reads player progress passed in by the caller
 * and two state flows from GameViewModel: match history and a sound status line. The header and
 * progression bar stay fixed at the top and the footer at the bottom. Between them is a scrolling
 * column of panels: stats, the ten Reversi level tiles, navigation buttons, recent matches and two
 * data buttons. Level taps go back through onLevelSelected, while the other buttons call the view
 * model directly. A local flag gates the reset dialog, so a wipe needs two taps.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.entity.PlayerProgress
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.CyberFooter
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberHeader
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.TierProgressionBar
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import com.example.ui.viewmodel.AppScreen
import com.example.ui.viewmodel.GameViewModel

/**
 * Label and destination pairs, shown as SYSTEMS buttons in this list's order; the label text is
 * also what the UI tests click by.
 */
private val titleEntries = listOf(
    "GACHA" to AppScreen.GACHA,
    "COLLECTION" to AppScreen.COLLECTION,
    "CYBER DERBY" to AppScreen.CYBER_DERBY,
    "BLACKJACK" to AppScreen.BLACKJACK,
    "GRID HACK" to AppScreen.GRID_HACK,
    "QUANTUM REELS" to AppScreen.QUANTUM_REELS,
    "ARCADE" to AppScreen.ARCADE
)

/**
 * Composes the title hub. It keeps only one piece of local state, the reset-confirmation flag, and
 * sends every action to the view model or to the caller.
 */
@Composable
fun TitleScreen(viewModel: GameViewModel, playerProgress: PlayerProgress?, onLevelSelected: (Int) -> Unit) {
    // A null progress, for example before the first database read arrives, falls back to a default
    // PlayerProgress, so every field below can be read without null checks.
    val progress = playerProgress ?: PlayerProgress()
    // Both flows are collected with lifecycle awareness, so they stop being read while the screen
    // is below the STARTED state.
    val history by viewModel.gameHistory.collectAsStateWithLifecycle()
    val status by viewModel.soundStatusMessage.collectAsStateWithLifecycle()
    // remember without rememberSaveable keeps the flag only across recompositions, not across
    // activity recreation.
    var confirmReset by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CyberBlack, CyberDarkBg)))
            .retroScanlines()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // The header and tier bar sit outside the scrolling column, so they stay in place while
        // the panels scroll.
        CyberHeader(maxUnlocked = progress.maxUnlockedLevel)
        TierProgressionBar(maxUnlocked = progress.maxUnlockedLevel)

        // weight(1f) gives this column only the height left between the header and the footer;
        // verticalScroll needs that bounded height to scroll.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TitlePanel("PLAYER DATA", CyberYellow) {
                Text("COINS: ${progress.coins}", color = CyberYellow, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text("UNLOCKED LEVEL: ${progress.maxUnlockedLevel}", color = CyberCyan, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TitleStat("WINS: ${progress.wins}", CyberGreen)
                    TitleStat("LOSSES: ${progress.losses}", CyberMagenta)
                    TitleStat("DRAWS: ${progress.draws}", CyberGray)
                }
                TitleStat("MATCHES: ${progress.matchesPlayed}", CyberWhite)
            }

            // The status line appears only for a non-blank message, so an empty message takes no
            // space.
            if (status.isNotBlank()) {
                Text(
                    "> ${status.uppercase()}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, CyberCyan.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    color = CyberCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            TitlePanel("SELECT REVERSI LEVEL", CyberCyan) {
                // Two rows of five tiles give levels 1 to 10; for row 1 the range is 6..10.
                for (row in 0 until 2) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (lvl in row * 5 + 1..row * 5 + 5) {
                            // A level is open up to and including maxUnlockedLevel; with
                            // maxUnlockedLevel 3, tiles 1 to 3 are clickable and 4 to 10 show a
                            // lock.
                            val open = lvl <= progress.maxUnlockedLevel
                            val color = if (open) CyberCyan else CyberPurple.copy(alpha = 0.5f)
                            // weight(1f) shares the row equally, and aspectRatio(1f) makes each
                            // tile square; a locked tile gets a glow radius of 0 and
                            // clickable(enabled = false).
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .neonBorder(color, RoundedCornerShape(8.dp), if (open) 10f else 0f)
                                    .border(1.dp, color, RoundedCornerShape(8.dp))
                                    .clickable(enabled = open) { onLevelSelected(lvl) }
                                    .testTag("level_$lvl"),
                                contentAlignment = Alignment.Center
                            ) {
                                // "%02d" pads to two digits, so level 7 reads "07".
                                Text(
                                    if (open) "%02d".format(lvl) else "🔒",
                                    color = color,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Black
                                )
                            }
                        }
                    }
                }
            }

            TitlePanel("SYSTEMS", CyberMagenta) {
                // Each entry destructures into its label and the AppScreen that navigateTo
                // switches to.
                for ((label, screen) in titleEntries) {
                    OutlinedButton(
                        onClick = { viewModel.navigateTo(screen) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = CyberMagenta)
                    ) {
                        Text(label, fontWeight = FontWeight.Bold)
                    }
                }
            }

            TitlePanel("RECENT MATCHES", CyberGreen) {
                // With no history, a single placeholder line shows and the loop below draws
                // nothing.
                if (history.isEmpty()) {
                    TitleStat("NO MATCHES RECORDED", CyberGray)
                }
                for (match in history) {
                    // Only "WIN" and "LOSS" get their own colours; any other result string, such
                    // as a draw, falls through to gray.
                    val resultColor = when (match.result) {
                        "WIN" -> CyberGreen
                        "LOSS" -> CyberMagenta
                        else -> CyberGray
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // "LV %02d" pads the level, so level 4 shows as "LV 04".
                        TitleStat("LV %02d".format(match.level), CyberCyan)
                        TitleStat(match.result, resultColor)
                        TitleStat("${match.playerScore} - ${match.cpuScore}", CyberWhite)
                    }
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Adds coins through the view model at once, with no confirmation, unlike the
                // reset button beside it.
                Button(
                    onClick = { viewModel.devGrantCoins() },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = CyberYellow, contentColor = CyberBlack)
                ) { Text("+10000 COINS", fontWeight = FontWeight.Bold) }
                // This only raises the flag; the actual wipe waits for CONFIRM in the dialog
                // below.
                Button(
                    onClick = { confirmReset = true },
                    modifier = Modifier.weight(1f),
                    colors = ButtonDefaults.buttonColors(containerColor = CyberMagenta, contentColor = CyberBlack)
                ) { Text("RESET DATA", fontWeight = FontWeight.Bold) }
            }
        }

        CyberFooter()
    }

    // The dialog is declared after the Column, so it shows over the whole screen while the flag is
    // true.
    if (confirmReset) {
        // Tapping outside, CANCEL and CONFIRM all clear the flag, so the dialog closes on every
        // path.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("RESET ALL DATA?") },
            text = { Text("Coins, levels, match history and cards will be wiped.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmReset = false
                    viewModel.resetData()
                }) { Text("CONFIRM", color = CyberMagenta) }
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }) { Text("CANCEL", color = CyberCyan) }
            },
            containerColor = CyberDarkBg,
            titleContentColor = CyberWhite,
            textContentColor = CyberWhite
        )
    }
}

/**
 * Wraps content in a titled, glowing panel. The modifier order draws the glow, then the border,
 * then the translucent fill, and the padding applies inside all three.
 */
@Composable
private fun TitlePanel(title: String, color: Color, content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .neonBorder(color, RoundedCornerShape(10.dp), 10f)
            .border(1.dp, color.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
            .background(CyberBlack.copy(alpha = 0.6f), RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The title takes the panel colour so the heading matches its border.
        Text(title, style = MaterialTheme.typography.labelSmall.copy(color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold))
        content()
    }
}

/**
 * Small bold text used for every stat line in the panels.
 */
@Composable
private fun TitleStat(text: String, color: Color) {
    Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
