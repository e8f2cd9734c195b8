package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cyberCyan
import com.example.ui.theme.cyberGray
import com.example.ui.theme.cyberMagenta
import com.example.ui.theme.cyberWhite
import com.example.ui.theme.cyberYellow

// Composables that draw the credits label and the SCORE, HIGH SYSTEM TARGET and BALL CORE
// readouts of the pinball screen.

@Composable
private fun CreditsText(systemCredits: Int) {
    // Credits are shown unpadded, so 5 reads "5 CR".
    Text(
        text = "$systemCredits CR",
        style = MaterialTheme.typography.bodyMedium.copy(
            color = cyberYellow,
            fontWeight = FontWeight.ExtraBold,
            fontSize = 11.sp
        ),
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

@Composable
private fun ScoreColumn(scoreDelegate: MutableState<Int>) {
    // Reading the state through the delegate inside this composable makes it recompose whenever
    // the score changes.
    val score by scoreDelegate
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(8.dp)
    ) {
        Text(
            text = "SCORE",
            color = cyberGray,
            fontWeight = FontWeight.Bold,
            fontSize = 8.sp,
        )
        // Pads to six digits, so 42 shows as "000042"; values over 999999 print in full, wider
        // than six. A negative value keeps its sign inside the width, so -42 shows as "-00042".
        // The format uses the default locale. The test tag is how tests find the score, so
        // renaming it breaks them.
        Text(
            text = String.format("%06d", score),
            color = cyberWhite,
            fontWeight = FontWeight.Black,
            fontSize = 16.sp,
            modifier = Modifier.testTag("pinball_score_view")
        )
    }
}

@Composable
private fun HighScoreColumn(highScoreDelegate: MutableState<Int>) {
    val highScore by highScoreDelegate
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.padding(8.dp)
    ) {
        Text(
            text = "HIGH SYSTEM TARGET",
            color = cyberGray,
            fontWeight = FontWeight.Bold,
            fontSize = 8.sp,
        )
        // Same six-digit padding as the score, so the two readouts line up for values under a
        // million.
        Text(
            text = String.format("%06d", highScore),
            color = cyberCyan,
            fontWeight = FontWeight.Black,
            fontSize = 16.sp,
        )
    }
}

@Composable
private fun BallsColumn(ballsLeftDelegate: MutableState<Int>) {
    // ballsLeft must not be negative, because repeat throws IllegalArgumentException for a
    // negative count.
    val ballsLeft by ballsLeftDelegate
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.padding(8.dp)
    ) {
        Text(
            text = "BALL CORE",
            color = cyberGray,
            fontWeight = FontWeight.Bold,
            fontSize = 8.sp,
        )
        // One icon per remaining ball; no balls left shows the failure label instead
        val bIcon = "⚪".repeat(ballsLeft).ifEmpty { "CORE FAIL" }
        Text(
            text = bIcon,
            color = cyberMagenta,
            fontWeight = FontWeight.Bold,
            fontSize = 10.sp,
        )
    }
}
