package com.example.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import com.example.ui.viewmodel.GameViewModel
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Shared model for cyberpunk playing card
data class CyberCardValue(
    val rank: String,
    val value: Int,
    val suit: String,
    val color: Color
)

@Composable
fun BlackjackScreen(viewModel: GameViewModel) {
    val totalCoins by viewModel.totalCoins.collectAsState()
    var betAmount by remember { mutableStateOf(10) }
    
    val playerCards = remember { mutableStateListOf<CyberCardValue>() }
    val dealerCards = remember { mutableStateListOf<CyberCardValue>() }
    var dealerHidden by remember { mutableStateOf(true) }
    var inGame by remember { mutableStateOf(false) }
    var resultMessage by remember { mutableStateOf("LOCATE AN EVEN SYNC DECK CHIP.") }
    var resultColor by remember { mutableStateOf(CyberCyan) }
    val coroutineScope = rememberCoroutineScope()

    val ranks = listOf("A" to 11, "2" to 2, "3" to 3, "4" to 4, "5" to 5, "6" to 6, "7" to 7, "8" to 8, "9" to 9, "10" to 10, "J" to 10, "Q" to 10, "K" to 10)
    val suits = listOf("♥", "♦", "♣", "♠")
    /**
     * Colors match suits by index, so both lists must keep the same order and length.
     */
    val suitColors = listOf(CyberMagenta, CyberMagenta, CyberCyan, CyberCyan)

    // Helper to generate a random cyberpunk card
    fun drawRandomCard(): CyberCardValue {
        val rankPair = ranks.random()
        // Each card is drawn independently, so the same rank and suit can come up more than once
        // in a round.
        val suitIndex = Random.nextInt(4)
        return CyberCardValue(rankPair.first, rankPair.second, suits[suitIndex], suitColors[suitIndex])
    }

    // Calculate hand total, handle Aces
    fun calculateHandValue(cards: List<CyberCardValue>): Int {
        var total = 0
        var aces = 0
        for (card in cards) {
            total += card.value
            if (card.rank == "A") aces++
        }
        // Aces start at 11 and drop to 1 one at a time, only while the hand is over 21. For
        // example, A, A, 9 sums to 31, becomes 21 after one Ace is reduced, and stops there.
        while (total > 21 && aces > 0) {
            total -= 10
            aces--
        }
        return total
    }

    // Start dealing a round
    fun startDeal() {
        // A bet above the balance leaves the table state unchanged.
        if (betAmount > totalCoins) return
        playerCards.clear()
        dealerCards.clear()
        dealerHidden = true
        inGame = true
        resultMessage = "TRANSLATING INTERNET RISK PACKETS..."
        resultColor = CyberCyan

        // Deal cards
        playerCards.add(drawRandomCard())
        dealerCards.add(drawRandomCard())
        playerCards.add(drawRandomCard())
        dealerCards.add(drawRandomCard())

        // Check for quick blackjack
        val pTotal = calculateHandValue(playerCards)
        // A two-card 21 settles the round at once. The dealer's hand is only checked in this case.
        if (pTotal == 21) {
            dealerHidden = false
            val dTotal = calculateHandValue(dealerCards)
            if (dTotal == 21) {
                inGame = false
                resultMessage = "SECURITY PUSH: DUAL SYNC CHIP (DRAW)."
                resultColor = CyberGray
                viewModel.addGambleReward(0, "BLACKJACK SYNC: CHIPS COPIED")
            } else {
                inGame = false
                // Pays 3:2, truncated toward zero. A bet of 10 gives 15, and a bet of 15 gives 22.
                // The reward passed is stake plus winnings, so 25 for a bet of 10.
                val winnings = (betAmount * 1.5).toInt()
                resultMessage = "DECRYPTION SUCCESSFUL! BLACKJACK COMPLETE (+$winnings CR)"
                resultColor = CyberGreen
                viewModel.addGambleReward(betAmount + winnings, "SYS_UNLOCK: ENTIRE DATABASE DECRYPTED")
            }
        }
    }

    // Action: Hit
    fun hit() {
        playerCards.add(drawRandomCard())
        val pTotal = calculateHandValue(playerCards)
        if (pTotal > 21) {
            inGame = false
            dealerHidden = false
            resultMessage = "RISK OVERFLOW: SYSTEM BUST (-$betAmount CR)."
            resultColor = CyberMagenta
            viewModel.deductGambleBet(betAmount, "CORE DEGRADED. RISK CRASH COMPLETE")
        }
    }

    // Action: Stand
    fun stand() {
        coroutineScope.launch {
            dealerHidden = false
            // Dealer plays
            var dTotal = calculateHandValue(dealerCards)
            // The dealer draws until reaching at least 17. Because Aces are reduced only above 21,
            // A + 6 counts as 17 and the dealer stops.
            while (dTotal < 17) {
                // The pause runs before each dealer card, including the first, so the cards appear
                // one by one.
                delay(800)
                dealerCards.add(drawRandomCard())
                dTotal = calculateHandValue(dealerCards)
            }

            val pTotal = calculateHandValue(playerCards)
            dTotal = calculateHandValue(dealerCards)

            if (dTotal > 21) {
                resultMessage = "DEALER SYS_BUSTED! ENCRYPTION COMPLETED (+$betAmount CR)."
                resultColor = CyberGreen
                viewModel.addGambleReward(betAmount * 1, "SYSTEM EXTRACTED DOUBLE DATA CREDITS")
            } else if (pTotal > dTotal) {
                resultMessage = "DECRYPTION INTEGRATED! YOU WIN (+$betAmount CR)."
                resultColor = CyberGreen
                viewModel.addGambleReward(betAmount * 1, "INTEGRITY CLEAR: WAGER WON")
            } else if (pTotal < dTotal) {
                resultMessage = "AI MAINFRAME PREVAILED! CHIPS TERMINATED (-$betAmount CR)."
                resultColor = CyberMagenta
                viewModel.deductGambleBet(betAmount, "RISK FAILURE: CREDITS DELETED")
            } else {
                resultMessage = "SYMMETRIC ENCRYPTION: SECURE DRAW DETECTED."
                resultColor = CyberGray
            }
            inGame = false
        }
    }
}
