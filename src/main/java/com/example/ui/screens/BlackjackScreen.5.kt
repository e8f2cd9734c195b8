package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cyberWhite
import com.example.ui.viewmodel.GameViewModel

@Composable
fun cardFace(
    card: CyberCardValue,

) {
    // SpaceBetween pins the first rank to the top and the last rank to the bottom, with the suit
    // between them.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(6.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = card.rank,
            style = MaterialTheme.typography.bodyMedium.copy(color = cyberWhite, fontSize = 16.sp, fontWeight = FontWeight.Black)
        )
        // fillMaxWidth gives the text a full-width box, which lets the Center alignment take
        // effect. The bottom rank's End alignment relies on the same.
        Text(
            text = card.suit,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleMedium.copy(
                color = card.suitColor,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
        )
        Text(
            text = card.rank,
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium.copy(
                color = cyberWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                textAlign = androidx.compose.ui.text.style.TextAlign.End
            )
        )
    }
}

/**
 * Forwards the same state holders to hit, so hit can change cards, bet and result in place.
 */
private fun hitClick(
    playerCards: androidx.compose.runtime.snapshots.SnapshotStateList<CyberCardValue>,
    viewModel: GameViewModel,
    ranks: List<String>,
    suits: List<String>,
    suitColors: List<Color>,
    inGame: MutableState<Boolean>,
    dealerHidden: MutableState<Boolean>,
    betAmount: MutableState<Int>,
    resultMessage: MutableState<String>,
    resultColor: MutableState<Color>,
) {
    hit(playerCards, viewModel, ranks, suits, suitColors, inGame, dealerHidden, betAmount, resultMessage, resultColor)
}

private fun standClick(
    scope: kotlinx.coroutines.CoroutineScope,
    dealerCards: androidx.compose.runtime.snapshots.SnapshotStateList<CyberCardValue>,
    playerCards: androidx.compose.runtime.snapshots.SnapshotStateList<CyberCardValue>,
    viewModel: GameViewModel,
    dealerHidden: MutableState<Boolean>,
    ranks: List<String>,
    suits: List<String>,
    suitColors: List<Color>,
    betAmount: MutableState<Int>,
    resultMessage: MutableState<String>,
    resultColor: MutableState<Color>,
    inGame: MutableState<Boolean>,
) {
    stand(scope, dealerCards, playerCards, viewModel, dealerHidden, ranks, suits, suitColors, betAmount, resultMessage, resultColor, inGame)
}

/**
 * totalCoins arrives as a plain Int, so doubleDown sees the balance read when this was called, not
 * a live value.
 */
private fun doubleDownClick(
    totalCoins: Int,
    playerCards: androidx.compose.runtime.snapshots.SnapshotStateList<CyberCardValue>,
    viewModel: GameViewModel,
    betAmount: MutableState<Int>,
    ranks: List<String>,
    suits: List<String>,
    suitColors: List<Color>,
    inGame: MutableState<Boolean>,
    dealerHidden: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    resultColor: MutableState<Color>,
    scope: kotlinx.coroutines.CoroutineScope,
    dealerCards: androidx.compose.runtime.snapshots.SnapshotStateList<CyberCardValue>,
) {
    doubleDown(totalCoins, playerCards, viewModel, betAmount, ranks, suits, suitColors, inGame, dealerHidden, resultMessage, resultColor, scope, dealerCards)
}

// Caps the chip amount at the player's coins, but never below 10.
private fun setBetFromChip(amt: Int, totalCoins: Int, betAmount: MutableState<Int>) {
    // The cap is the larger of totalCoins and 10, so a chip above it is cut down to it. With 30
    // coins, a 50 chip bets 30. With 0 coins, a 50 chip bets 10. A chip below the cap is kept as
    // is.
    betAmount.value = amt.coerceAtMost(totalCoins.coerceAtLeast(10))
}

@Composable
private fun RowScope.amountLabel(amt: Int) {
    Text(
        text = "$amt",
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.decryptLabel(totalCoins: Int, betAmount: MutableState<Int>) {
    Text(
        text = if (totalCoins < betAmount.value) "INSUFFICIENT CR" else "DECRYPT MAIN CHANNEL",
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
    )
}
