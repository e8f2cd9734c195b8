package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cyberBlack
import com.example.ui.theme.cyberCardBg
import com.example.ui.theme.cyberCyan
import com.example.ui.theme.cyberMagenta
import com.example.ui.theme.cyberWhite
import com.example.ui.theme.neonBorder

// Game-over card: final score summary plus the back and retry buttons.
@Composable
fun GameOverCard(
    scoreState: MutableState<Int>,
    activeCoinsRewardState: MutableState<Int>,
    onBack: () -> Unit,
    onResetGame: () -> Unit
) {
    // The same 16dp rounded shape drives the glow, the outline and the surface clip, so all three
    // corners line up. Padding comes before the border, so the 24dp margin stays outside the
    // outline.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(24.dp)
            .neonBorder(cyberMagenta, RoundedCornerShape(16.dp))
            .border(2.dp, cyberMagenta, RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        color = cyberBlack
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                "SYS_COLLAPSE: GAME OVER",
                style = MaterialTheme.typography.titleMedium.copy(color = cyberMagenta, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            )
            Spacer(Modifier.height(14.dp))
            // Column alignment only centres this text's box, and TextAlign.Center is what centres
            // each of the two lines inside it.
            Text(
                "KINETIC SHUTDOWN SIGNAL DETECTED.\nBALL RESOURCES DEPLETED.",
                color = cyberWhite.copy(alpha = 0.8f),
                fontSize = 10.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(18.dp))

            // Final scores display
            Surface(
                modifier = Modifier.fillMaxWidth().border(1.dp, cyberCyan.copy(alpha = 0.4f), RoundedCornerShape(8.dp)),
                color = cyberCardBg.copy(alpha = 0.6f)
            ) {
                GameOverScoreSummary(scoreState, activeCoinsRewardState)
            }

            Spacer(Modifier.height(20.dp))
            // The 1 : 1.2 weights split the width left after the 12dp gap, so retry gets about 55%
            // and back about 45%.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // UI tests find these buttons by their test tags, so renaming a tag breaks those
                // lookups.
                Button(
                    modifier = Modifier.weight(1f).testTag("pinball_gameover_back_button"),
                    onClick = { onBack() },
                    colors = ButtonDefaults.buttonColors(containerColor = cyberCardBg),
                    border = BorderStroke(1.dp, cyberWhite.copy(alpha = 0.15f))
                ) {
                    Text("TERMINATE")
                }
                Button(
                    modifier = Modifier.weight(1.2f).testTag("pinball_gameover_retry_button"),
                    onClick = { onResetGame() },
                    colors = ButtonDefaults.buttonColors(containerColor = cyberMagenta),
                    border = BorderStroke(1.dp, cyberWhite.copy(alpha = 0.25f))
                ) {
                    Text("REBOOT_SEQ")
                }
            }
        }
    }
}
