package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.entity.PlayerProgress
import com.example.ui.theme.*
import com.example.ui.viewmodel.GameViewModel
import kotlinx.coroutines.launch

@Composable
fun BlackjackScreen(
    viewModel: GameViewModel,
    progress: PlayerProgress?,
    onBack: () -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    // With no progress, the balance reads 0, so every preset is refused and Deal stays disabled.
    val totalCoins = progress?.coins ?: 0
    // With no progress, header and tier bar treat level 1 as the highest unlocked.
    val maxUnlocked = progress?.maxUnlockedLevel ?: 1

    // The stake is kept in composition state across hands. Only the preset buttons and DOUBLE
    // change it, so it starts each hand at 100 or at whatever the last change left.
    var currentBet by remember { mutableStateOf(100) }
    var isInGame by remember { mutableStateOf(false) }

    var resultMessage by remember { mutableStateOf("READY TO INITIATE ENCRYPTION ATTEMPT") }
    var resultColor by remember { mutableStateOf(CyberCyan) }

    // Card states
    val playerCards = remember { mutableStateListOf<CyberCardValue>() }
    val dealerCards = remember { mutableStateListOf<CyberCardValue>() }
    var isDealerHidden by remember { mutableStateOf(true) }

    // A card's colour is looked up by the position of its suit in this list. cardSuits and
    // cardSuitColors must keep the same length and order, or the indexOf lookup returns the wrong
    // colour or goes out of range.
    val cardSuits = listOf("⚡", "❖", "✦", "▲")
    val cardSuitColors = listOf(CyberCyan, CyberMagenta, CyberYellow, CyberGreen)

    val cardValues = listOf(
        "A" to 11,
        "2" to 2,
        "3" to 3,
        "4" to 4,
        "5" to 5,
        "6" to 6,
        "7" to 7,
        "8" to 8,
        "9" to 9,
        "10" to 10,
        "J" to 10,
        "Q" to 10,
        "K" to 10
    )

    // Every ace enters at 11 from cardValues and drops to 1 (minus 10) only while the sum is over
    // 21. For example, A, A, 9 sums to 31, one ace drops and the result is 21, while A, K stays
    // 21. An empty hand returns 0.
    fun calculateHandValue(cards: List<CyberCardValue>): Int {
        var sum = cards.sumOf { it.value }
        // Aces are found by the rank text "A", so an ace must keep that rank to be counted as
        // soft.
        var aceCount = cards.count { it.rank == "A" }
        while (sum > 21 && aceCount > 0) {
            sum -= 10
            aceCount--
        }
        return sum
    }

    // Both totals are recomputed on every recomposition from the state lists. dealerTotal includes
    // the face-down card, so it is shown only once isDealerHidden is false.
    val playerTotal = calculateHandValue(playerCards)
    val dealerTotal = calculateHandValue(dealerCards)

    fun dealAction() {
        // This repeats the rule that disables the Deal button. The balance comes from progress and
        // is 0 when progress is null.
        if (totalCoins < currentBet) {
            resultMessage = "INSUFFICIENT BANK BALANCE!"
            resultColor = CyberMagenta
            return
        }
        // Cards are cleared and dealt only inside the callback, and only when success is true. On
        // failure, the previous hand's cards and the bet panel stay as they were.
        viewModel.placeBet(currentBet) { success ->
            if (success) {
                // The last hand's cards stay on the table after it ends and are cleared only here,
                // when a new deal succeeds.
                playerCards.clear()
                dealerCards.clear()
                // random() picks from cardValues with replacement. There is no deck, so the same
                // rank and suit can appear any number of times in one hand or across both hands.
                val p1 = cardValues.random()
                val p2 = cardValues.random()
                val p1Suit = cardSuits.random()
                playerCards.add(
                    CyberCardValue(
                        p1Suit,
                        p1.first,
                        p1.second,
                        cardSuitColors[cardSuits.indexOf(p1Suit)]
                    )
                )
                val p2Suit = cardSuits.random()
                playerCards.add(
                    CyberCardValue(
                        p2Suit,
                        p2.first,
                        p2.second,
                        cardSuitColors[cardSuits.indexOf(p2Suit)]
                    )
                )
                val d1 = cardValues.random()
                val d2 = cardValues.random()
                val d1Suit = cardSuits.random()
                dealerCards.add(
                    CyberCardValue(
                        d1Suit,
                        d1.first,
                        d1.second,
                        cardSuitColors[cardSuits.indexOf(d1Suit)]
                    )
                )
                val d2Suit = cardSuits.random()
                dealerCards.add(
                    CyberCardValue(
                        d2Suit,
                        d2.first,
                        d2.second,
                        cardSuitColors[cardSuits.indexOf(d2Suit)]
                    )
                )
                // The dealer's second card starts face down. The dealer label and the card row
                // both read this flag.
                isDealerHidden = true
                // isInGame turns on the action row and blocks Back until the hand settles.
                isInGame = true
                val pVal = calculateHandValue(playerCards)
                // Only the player's opening two cards are checked. A dealer two-card 21 is found
                // only when the player stands.
                if (pVal == 21) {
                    // BLACKJACK instantly
                    val winnings = (currentBet * 2.5).toInt()
                    // A two-card 21 settles the hand at once, so it never reaches HIT or STAND.
                    // winnings is currentBet * 2.5 truncated to Int. A bet of 100 passes 250 to
                    // updateCoins and the message shows 250 - 100 = +150. A bet of 50 passes 125
                    // and shows +75.
                    viewModel.updateCoins(winnings)
                    viewModel.recordHighScore(Constants.GAME_BLACKJACK, winnings)
                    resultMessage =
                        "【BLACKJACK】INITIALIZATION BREACH - +${winnings - currentBet} CR!"
                    resultColor = CyberGreen
                    isInGame = false
                }
            } else {
                resultMessage = "CLEARANCE REQUIRED: NODE IS RESTRICTED!"
                resultColor = CyberMagenta
            }
        }
    }

    fun hitAction() {
        // Each hit draws with replacement from the same tables as the deal.
        val card = cardValues.random()
        val suit = cardSuits.random()
        playerCards.add(
            CyberCardValue(
                suit,
                card.first,
                card.second,
                cardSuitColors[cardSuits.indexOf(suit)]
            )
        )
        val total = calculateHandValue(playerCards)
        // On a bust the dealer's card is shown and the current stake is lost. The dealer draws
        // nothing and no high score is recorded.
        if (total > 21) {
            isDealerHidden = false
            // A bust is a loss of the current stake, which is the doubled one when reached through
            // DOUBLE.
            viewModel.updateCoins(-currentBet)
            resultMessage = "OVERLOAD/BUST! ENCRYPTION BREACHED. -$currentBet CR."
            resultColor = CyberMagenta
            isInGame = false
        }
    }

    fun standAction() {
        // The hidden card is revealed before any dealer draw, so the dealer row and score show the
        // full hand.
        isDealerHidden = false
        // Drawing and settlement run in a coroutine launched on the composition's scope, so
        // isInGame turns false only after that block has run. The loop itself has no suspension
        // points.
        coroutineScope.launch {
            // Dealer hits until 17
            while (calculateHandValue(dealerCards) < 17) {
                val card = cardValues.random()
                val suit = cardSuits.random()
                dealerCards.add(
                    CyberCardValue(
                        suit,
                        card.first,
                        card.second,
                        cardSuitColors[cardSuits.indexOf(suit)]
                    )
                )
            }
            val pScore = calculateHandValue(playerCards)
            val dScore = calculateHandValue(dealerCards)
            // pScore is at most 21 here, because a bust in hitAction ends the hand before STAND
            // can run. A dealer bust or a higher player total pays currentBet once.
            if (dScore > 21 || pScore > dScore) {
                viewModel.updateCoins(currentBet)
                // The recorded score is the amount won on this hand, not the balance.
                viewModel.recordHighScore(Constants.GAME_BLACKJACK, currentBet)
                resultMessage = "ENCRYPTION CRACKED! SUCCESS +$currentBet CR."
                resultColor = CyberGreen
            } else if (pScore < dScore) {
                // A lower player total loses the stake; no high score is recorded.
                viewModel.updateCoins(-currentBet)
                resultMessage = "NODE DEFLECTED BY SYSTEM. FAILED -$currentBet CR."
                resultColor = CyberMagenta
            } else {
                // Equal totals, blackjack or not, leave the coins untouched.
                resultMessage = "DRAW: TRACE REFUNDED."
                resultColor = CyberCyan
            }
            // Ending the hand swaps the HIT, STAND and DOUBLE row for the bet panel.
            isInGame = false
        }
    }

    // Persistent background for Blackjack
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(CyberBlack, CyberDarkBg)))
            .retroScanlines()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CyberHeader(maxUnlocked)

        // Levels Progress Bar
        TierProgressionBar(maxUnlocked)

        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back is ignored while a hand is running, so a dealt hand cannot be left unsettled
            // through this button.
            IconButton(
                onClick = {
                    if (!isInGame) {
                        onBack()
                    }
                },
                modifier = Modifier.testTag("blackjack_back_button")
            ) {
                // The arrow is drawn even during a hand, but onClick does nothing then.
                Text("←", style = MaterialTheme.typography.headlineMedium.copy(color = CyberMagenta))
            }
            Text(
                text = ":: BLACKJACK ::",
                style = MaterialTheme.typography.titleMedium.copy(
                    color = CyberWhite,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.sp
                )
            )

            Surface(
                color = Color(0xFF1B1B10).copy(alpha = 0.8f),
                modifier = Modifier
                    .neonBorder(CyberYellow, RoundedCornerShape(8.dp), 12f)
                    .border(1.dp, CyberYellow.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
            ) {
                Text(
                    "💰 $totalCoins CR",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = CyberYellow,
                        fontWeight = FontWeight.Bold
                    )
                )
            }
        }

        Divider(color = CyberCyan.copy(alpha = 0.15f), thickness = 1.dp)

        // weight(1f) gives this scrolling area all the height between the header block and the
        // footer.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Punchy Result Message Display Panel
            Surface(
                color = Color(0xFF0C1017),
                modifier = Modifier
                    .fillMaxWidth()
                    .neonBorder(resultColor, RoundedCornerShape(8.dp), 12f)
                    .border(1.dp, resultColor.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            ) {
                Text(
                    text = resultMessage,
                    modifier = Modifier
                        .padding(12.dp)
                        .fillMaxWidth(),
                    style = MaterialTheme.typography.labelMedium.copy(
                        color = resultColor,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                )
            }

            // Cards table
            if (!isInGame && playerCards.isEmpty()) {
                // Nothing dealt yet
            } else {
                // The table shows during a hand and also after it ends, while the last hand's
                // cards are still in the lists.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, CyberMagenta.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                        .background(Color(0xFF0F0B13).copy(alpha = 0.7f))
                        .padding(12.dp)
                ) {
                    Text(
                        "AI_DEALER_CORE: ${if (isDealerHidden) "【LOCKED】" else "SCORE: $dealerTotal"}",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberMagenta,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Only index 1 is masked, and only while isDealerHidden is true. The first
                        // card and any cards drawn on STAND are always shown face up.
                        dealerCards.forEachIndexed { index, card ->
                            if (index == 1 && isDealerHidden) {
                                Box(
                                    modifier = Modifier
                                        .size(64.dp, 96.dp)
                                        .border(
                                            1.dp,
                                            CyberPurple.copy(alpha = 0.5f),
                                            RoundedCornerShape(6.dp)
                                        )
                                        .background(
                                            Brush.radialGradient(
                                                listOf(
                                                    CyberPurple,
                                                    CyberBlack
                                                )
                                            )
                                        )
                                        .clip(RoundedCornerShape(6.dp)),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        "🔒",
                                        style = MaterialTheme.typography.headlineSmall.copy(
                                            color = CyberCyan
                                        )
                                    )
                                }
                            } else {
                                Surface(
                                    modifier = Modifier
                                        .size(64.dp, 96.dp)
                                        .border(
                                            1.dp,
                                            card.suitColor.copy(alpha = 0.4f),
                                            RoundedCornerShape(6.dp)
                                        )
                                        .clip(RoundedCornerShape(6.dp)),
                                    color = Color(0xFF131722)
                                ) {
                                    Column(
                                        modifier = Modifier.padding(4.dp),
                                        verticalArrangement = Arrangement.SpaceBetween,
                                        horizontalAlignment = Alignment.CenterHorizontally
                                    ) {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.Start
                                        ) {
                                            Text(
                                                card.rank,
                                                style = MaterialTheme.typography.labelSmall.copy(
                                                    color = card.suitColor,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            )
                                        }
                                        Text(
                                            card.suit,
                                            style = MaterialTheme.typography.bodyLarge.copy(
                                                color = card.suitColor
                                            )
                                        )
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.End
                                        ) {
                                            Text(
                                                card.rank,
                                                style = MaterialTheme.typography.labelSmall.copy(
                                                    color = card.suitColor,
                                                    fontWeight = FontWeight.Bold
                                                )
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(
                            1.dp,
                            CyberCyan.copy(alpha = 0.2f),
                            RoundedCornerShape(12.dp)
                        )
                        .background(Color(0xFF09121E).copy(alpha = 0.7f))
                        .padding(12.dp)
                ) {
                    Text(
                        "PLAYERCORE HAND: SCORE $playerTotal",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberCyan,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        playerCards.forEach { card ->
                            Surface(
                                modifier = Modifier
                                    .size(64.dp, 96.dp)
                                    .border(
                                        1.dp,
                                        card.suitColor.copy(alpha = 0.4f),
                                        RoundedCornerShape(6.dp)
                                    )
                                    .clip(RoundedCornerShape(6.dp)),
                                color = Color(0xFF131722)
                            ) {
                                Column(
                                    modifier = Modifier.padding(4.dp),
                                    verticalArrangement = Arrangement.SpaceBetween,
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.Start
                                    ) {
                                        Text(
                                            card.rank,
                                            style = MaterialTheme.typography.labelSmall.copy(
                                                color = card.suitColor,
                                                fontWeight = FontWeight.Bold
                                            )
                                        )
                                    }
                                    Text(
                                        card.suit,
                                        style = MaterialTheme.typography.bodyLarge.copy(
                                            color = card.suitColor
                                        )
                                    )
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.End
                                    ) {
                                        Text(
                                            card.rank,
                                            style = MaterialTheme.typography.labelSmall.copy(
                                                color = card.suitColor,
                                                fontWeight = FontWeight.Bold
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Action controls while a hand is running
            if (isInGame) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // HIT
                    Button(
                        onClick = { hitAction() },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CyberCyan, contentColor = CyberBlack),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("HIT", fontWeight = FontWeight.Bold)
                    }
                    // STAND
                    Button(
                        onClick = { standAction() },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = CyberGreen, contentColor = CyberBlack),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("STAND", fontWeight = FontWeight.Bold)
                    }
                    // DOUBLE DOWN
                    Button(
                        onClick = {
                            if (totalCoins >= currentBet) {
                                // Doubling rewrites currentBet itself, so settlement in hitAction
                                // or standAction uses the doubled stake. The bet panel also shows
                                // that value after the hand. The guard compares coins with the
                                // stake before doubling: a bet of 100 with 150 coins is allowed
                                // and settles at 200.
                                currentBet *= 2
                                hitAction()
                                // hitAction sets isInGame to false on a bust and has already
                                // charged the stake. Standing after that would run the dealer and
                                // settle the same hand again.
                                if (isInGame) {
                                    standAction()
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                        enabled = totalCoins >= currentBet,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (totalCoins >= currentBet) CyberYellow else CyberGray.copy(
                                alpha = 0.2f
                            ), contentColor = CyberBlack
                        ),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text("DOUBLE", fontWeight = FontWeight.Bold)
                    }
                }
            } else {
                // Controls bar for adjusting bets
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, CyberCyan.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                        .background(Color(0xFF0C1017).copy(alpha = 0.8f))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        ":: ENCRYPTION RISK LEVEL",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberCyan,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "CURRENT STAKE:",
                            style = MaterialTheme.typography.bodyMedium.copy(
                                color = CyberGray
                            )
                        )
                        Text(
                            "$currentBet CR",
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = CyberCyan,
                                fontWeight = FontWeight.Black
                            )
                        )
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // A preset is applied only if the balance covers it; otherwise currentBet
                        // keeps its previous value.
                        listOf(50, 100, 200, 500).forEach { amount ->
                            Button(
                                onClick = {
                                    if (totalCoins >= amount) currentBet = amount
                                },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = CyberPurple.copy(
                                        alpha = 0.2f
                                    ), contentColor = CyberWhite
                                ),
                                shape = RoundedCornerShape(4.dp),
                                contentPadding = PaddingValues(vertical = 4.dp)
                            ) {
                                Text(
                                    "$amount CR",
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontWeight = FontWeight.Bold
                                    )
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    // Presets and doubling only ever set positive stakes, so in practice the
                    // balance decides whether Deal is enabled. The button label checks the same
                    // balance condition.
                    val isActionValid = currentBet > 0 && currentBet <= totalCoins
                    Button(
                        onClick = {
                            dealAction()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(54.dp)
                            .neonBorder(
                                if (isActionValid) CyberCyan else Color.Transparent,
                                RoundedCornerShape(8.dp)
                            ),
                        enabled = isActionValid,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isActionValid) CyberCyan else CyberGray.copy(
                                alpha = 0.2f
                            ), contentColor = CyberBlack
                        ),
                        shape = RoundedCornerShape(8.dp)
                    ) {
                        Text(
                            if (currentBet <= totalCoins) "INITIATE HACK COMMAND (DEAL)" else "INSUFFICIENT BANK BALANCE!",
                            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }
        }

        // Footer
        CyberFooter()
    }
}
