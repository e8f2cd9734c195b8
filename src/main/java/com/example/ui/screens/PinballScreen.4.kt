package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.entity.PlayerProgress
import com.example.ui.theme.cyberCyan
import com.example.ui.theme.cyberGray
import com.example.ui.theme.cyberYellow
import com.example.ui.viewmodel.GameViewModel

/**
 * Shows the score and any pending coin reward in one centered column.
 */
@Composable
fun PinballScreen(viewModel: GameViewModel, progress: PlayerProgress, onBack: () -> Unit) {
    // Kept across recompositions but reset to 0 whenever this screen leaves composition.
    var score by remember { mutableStateOf(0) }
    var activeCoinsReward by remember { mutableStateOf(0) }

    // Score display
    Column(
        modifier = Modifier.padding(10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "ACQUIRED SCORE",
            color = cyberGray,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold
        )
        // Pads to at least six digits, so 42 shows as "000042"; values above 999999 show in full
        // rather than being cut.
        Text(
            "%06d".format(score),
            color = cyberCyan,
            fontSize = 24.sp,
            fontWeight = FontWeight.Black
        )
        // Zero or negative rewards hide the whole row, including its spacer.
        if (activeCoinsReward > 0) {
            // Sits inside the condition so the score keeps no extra gap below it when no reward
            // shows.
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
                    color = cyberYellow,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
