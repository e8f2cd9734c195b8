package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cyberWhite

@Composable
private fun ResultFeedback(resultColor: MutableState<Color>, resultMessage: String) {
    Column(
        modifier = Modifier
            .padding(12.dp)
    ) {
        // Reading resultColor.value here makes this label recompose whenever that state's color
        // changes. The message below always stays cyberWhite.
        Text(
            "TERMINAL DECRYPTION FEEDBACK",
            style = MaterialTheme.typography.labelSmall.copy(
                color = resultColor.value,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            resultMessage,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = cyberWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

// Rank at the top, suit centered, rank again aligned to the end at the bottom.
@Composable
private fun CardFace(card: CyberCardValue) {
    // fillMaxSize gives SpaceBetween the card's whole height to spread the three texts over.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(6.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            card.rank,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = cyberWhite,
                fontWeight = FontWeight.Black,
                fontSize = 16.sp
            )
        )
        // fillMaxWidth is what lets TextAlign.Center take effect. Without it the Text wraps its
        // content, and the column's Alignment.Start pins it to the start edge.
        Text(
            card.suit,
            style = MaterialTheme.typography.titleMedium.copy(
                color = card.suitColor,
                textAlign = TextAlign.Center
            ),
            modifier = Modifier.fillMaxWidth()
        )
        // TextAlign.End likewise needs the full width to move this rank to the end edge.
        Text(
            card.rank,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = cyberWhite,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.End,
                fontSize = 16.sp
            ),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
