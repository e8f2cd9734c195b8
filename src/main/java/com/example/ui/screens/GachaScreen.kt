/*
 * Shows the card-draw screen. It reads coins and unlock level from the player progress, offers
 * one-card and ten-card draws through the view model, and lists the cards from the last draw.
 * Status and refund text come from two view model flows collected with the lifecycle, so they
 * update only while the screen is at least started. The draw buttons are disabled while isRunning
 * is true. BACK TO TITLE asks the view model to clear the last results before it navigates.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.entity.PlayerProgress
import com.example.data.model.CyberCard
import com.example.ui.audio.CyberSoundManager
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.CyberFooter
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberHeader
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import com.example.ui.theme.TierProgressionBar
import com.example.ui.theme.neonBorder
import com.example.ui.theme.retroScanlines
import com.example.ui.viewmodel.GameViewModel

@Composable
fun GachaScreen(
    viewModel: GameViewModel,
    playerProgress: PlayerProgress?,
    isRunning: Boolean,
    drawResults: List<CyberCard>,
    onBackToTitle: () -> Unit
) {
    // When no progress is passed, a default PlayerProgress is used so the header, bar and coin
    // line can still render.
    val progress = playerProgress ?: PlayerProgress()
    val refundMsg by viewModel.duplicateRefundMsg.collectAsStateWithLifecycle()
    val status by viewModel.soundStatusMessage.collectAsStateWithLifecycle()

    // The effect is keyed on the result list, so the win sound plays each time a new, non-equal
    // list arrives and is not empty. An empty list, such as after clearing, stays silent.
    LaunchedEffect(drawResults) {
        if (drawResults.isNotEmpty()) CyberSoundManager.playWinSound()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CyberBlack, CyberDarkBg)))
            .retroScanlines()
            .statusBarsPadding()
            .navigationBarsPadding()
    ) {
        // The header and progression bar sit outside the scrolling column, so they stay fixed
        // while the results scroll.
        CyberHeader(maxUnlocked = progress.maxUnlockedLevel)
        TierProgressionBar(maxUnlocked = progress.maxUnlockedLevel)

        // weight(1f) gives this column the space left between header and footer, which bounds its
        // height so verticalScroll has a viewport.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text("DATA CARD GACHA", color = CyberMagenta, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text("COINS: ${progress.coins}", color = CyberYellow, fontSize = 16.sp, fontWeight = FontWeight.Bold)

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each pair is a draw count and its label. The count picks the button colour and
                // is passed unchanged to performGachaDraw.
                for ((n, label) in listOf(1 to "DRAW x1 (100)", 10 to "DRAW x10 (1000)")) {
                    // The pull sound plays before the draw is requested. enabled = !isRunning
                    // blocks a second request while one is in progress.
                    Button(
                        onClick = {
                            CyberSoundManager.playGachaPull()
                            viewModel.performGachaDraw(n)
                        },
                        enabled = !isRunning,
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = if (n == 1) CyberCyan else CyberMagenta, contentColor = CyberBlack)
                    ) { Text(label, fontWeight = FontWeight.Bold) }
                }
            }

            // A blank status hides the panel. The ERROR test runs on the raw text while the
            // display is uppercased, so a status starting with lowercase "error" still shows in
            // cyan.
            if (status.isNotBlank()) {
                Text(
                    "> ${status.uppercase()}",
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, CyberCyan.copy(alpha = 0.2f), RoundedCornerShape(8.dp))
                        .padding(10.dp),
                    color = if (status.startsWith("ERROR")) CyberMagenta else CyberCyan,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // The spinner and its testTag exist only while a draw is running, so UI tests can wait
            // on the tag.
            if (isRunning) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp).testTag("gacha_running"), color = CyberMagenta, strokeWidth = 3.dp)
                    Text("  PULLING DATA CARDS...", color = CyberMagenta, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }

            // The refund line shows only when the message is not blank; its testTag lets UI tests
            // find it.
            if (refundMsg.isNotBlank()) {
                Text(refundMsg, modifier = Modifier.testTag("gacha_refund"), color = CyberGreen, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }

            // One row per drawn card, in list order. Both the glow and the 1 dp outline take the
            // card's rarity colour.
            for (card in drawResults) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .neonBorder(card.rarity.color, RoundedCornerShape(8.dp), 8f)
                        .border(1.dp, card.rarity.color, RoundedCornerShape(8.dp))
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The illustration is clipped to a 56 dp rounded square and is always shown
                    // face up here.
                    Box(modifier = Modifier.size(56.dp).clip(RoundedCornerShape(8.dp))) {
                        MonstCardIllustration(card = card, isFaceUp = true)
                    }
                    Column(modifier = Modifier.padding(start = 12.dp).weight(1f)) {
                        Text(card.name, color = CyberWhite, fontSize = 13.sp, fontWeight = FontWeight.Black)
                        Text(card.rarity.label, color = card.rarity.color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // The view model is told to clear the last results before the title callback runs.
            OutlinedButton(
                onClick = {
                    viewModel.clearLastDrawResults()
                    onBackToTitle()
                },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = CyberCyan)
            ) { Text("BACK TO TITLE", fontWeight = FontWeight.Bold) }
        }

        // The footer sits outside the scroll area, so it stays pinned below it.
        CyberFooter()
    }
}
