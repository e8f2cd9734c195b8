package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cyberMagenta
import com.example.ui.theme.cyberWhite
import com.example.ui.theme.cyberYellow
import com.example.ui.viewmodel.GameViewModel

// Doubles the bet and draws exactly one more card; a bust ends the round,
// otherwise play passes to the dealer.
private fun doubleDown(
    totalCoins: Int,
    playerCards: SnapshotStateList<CyberCardValue>,
    viewModel: GameViewModel,
    betAmount: MutableState<Int>,
    ranks: List<Pair<String, Int>>,
    suits: List<String>,
    suitColors: List<Color>,
    inGame: MutableState<Boolean>,
    dealerHidden: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    resultColor: MutableState<Color>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    dealerCards: SnapshotStateList<CyberCardValue>
) {
    // The check is against twice the current bet, since the whole doubled stake must be covered;
    // with a bet of 50 it needs 100 coins, and with fewer nothing happens at all.
    if (totalCoins >= readBet(betAmount) * 2) {
        // The bet doubles before the draw, so the bust message, the deduction and stand all see
        // the doubled amount, e.g. 50 becomes 100.
        writeBet(betAmount, readBet(betAmount) * 2)
        playerCards.add(drawRandomCard(ranks, suits, suitColors))
        val score = calculateHandValue(playerCards)
        if (score > 21) {
            writeInGame(inGame, false)
            writeDealerHidden(dealerHidden, false)
            writeResultMessage(resultMessage, "DOUBLE RISK OVERFLOW: SYSTEM BUST (-${readBet(betAmount)} CR).")
            writeResultColor(resultColor, cyberMagenta)
            viewModel.deductGambleBet(
                readBet(betAmount),
                "RISK FAILURE: DOUBLE CRASH SYSTEM"
            )
        } else {
            // No bust, so the dealer plays out and settles against the doubled bet.
            stand(
                coroutineScope,
                dealerCards,
                playerCards,
                viewModel,
                dealerHidden,
                ranks,
                suits,
                suitColors,
                betAmount,
                resultMessage,
                resultColor,
                inGame
            )
        }
    }
}

fun handleBack(onBack: () -> Unit, inGame: MutableState<Boolean>) {
    // Back is ignored while a round is in play, so a live bet cannot be left unsettled.
    if (!readInGame(inGame)) onBack()
}

@Composable
private fun CoinsBar(totalCoins: Int) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "🪙",
            fontSize = 16.sp,
            modifier = Modifier.padding(end = 6.dp)
        )
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = "CREDITS",
                style = MaterialTheme.typography.labelSmall.copy(color = cyberYellow.copy(alpha = 0.8f), fontSize = 8.sp, fontWeight = FontWeight.Bold)
            )
            // %04d zero-pads to at least four digits, e.g. 7 shows "0007 CR"; larger values are
            // never cut.
            Text(
                text = "%04d CR".format(totalCoins),
                style = MaterialTheme.typography.bodyMedium.copy(color = cyberWhite, fontSize = 12.sp, fontWeight = FontWeight.Black)
            )
        }
    }
}
