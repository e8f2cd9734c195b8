/*
 * Runs a single-hand blackjack table against a dealer on top of GameViewModel. Cards are drawn
 * with replacement from a 13-rank list, so any card can repeat. The first BlackjackScreen keeps
 * the round in remembered Compose state and local closures: a deal places the bet through the view
 * model, HIT and DOUBLE add player cards, and STAND launches a coroutine that draws dealer cards
 * and settles coins. The top-level functions run the same round through explicit MutableState
 * handles and settle through addGambleReward and deductGambleBet. Hands are scored with aces as
 * 11, dropping 10 per ace while the total exceeds 21.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberGreen
import com.example.ui.theme.CyberMagenta
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow
import androidx.compose.foundation.layout.RowScope

/**
 * Coins and the unlocked tier come from progress, with 0 coins and level 1 when progress is null.
 * With 0 coins no stake passes the deal checks. Round state lives in remember, so it survives
 * recomposition but starts fresh when the screen re-enters composition. The balance is not copied
 * into local state: totalCoins is re-read from progress on every recomposition, so coin changes
 * made through the view model show up only when a new progress value arrives.
 */
@Composable
fun BlackjackScreen(
    viewModel: GameViewModel,
    progress: PlayerProgress?,
    onBack: () -> Unit
) {
    // The scope is tied to this composition, so the dealer turn started by standAction is
    // cancelled if the screen leaves composition before the coroutine finishes.
    val coroutineScope = rememberCoroutineScope()
    val totalCoins = progress?.coins ?: 0
    val maxUnlocked = progress?.maxUnlockedLevel ?: 1

    // The stake starts at 100 and changes only through the chip buttons or DOUBLE. After a double
    // it stays doubled for the next deal until a chip is tapped, so a 100 bet that was doubled
    // deals the next hand at 200.
    var currentBet by remember { mutableStateOf(100) }
    // This flag swaps the lower panel between HIT/STAND/DOUBLE and the stake controls, and the
    // back button ignores taps while it is true.
    var isInGame by remember { mutableStateOf(false) }

    // Every outcome writes resultMessage and resultColor together, so the panel's border and text
    // color match the message that set them.
    var resultMessage by remember { mutableStateOf("READY TO INITIATE ENCRYPTION ATTEMPT") }
    var resultColor by remember { mutableStateOf(CyberCyan) }

    // Card states
    val playerCards = remember { mutableStateListOf<CyberCardValue>() }
    // Index 1 of dealerCards is the hole card; the table row draws it face down while
    // isDealerHidden is true.
    val dealerCards = remember { mutableStateListOf<CyberCardValue>() }
    // While true, this also replaces the dealer's score with a locked label, so dealerTotal is
    // computed but not shown.
    var isDealerHidden by remember { mutableStateOf(true) }

    val cardSuits = listOf("⚡", "❖", "✦", "▲")
    // This list runs parallel to cardSuits, and each card's color is found through its suit's
    // index. Both lists must keep the same order and length, and the suits must stay distinct, or
    // indexOf returns the first matching slot.
    val cardSuitColors = listOf(CyberCyan, CyberMagenta, CyberYellow, CyberGreen)

    // Each rank maps to its highest value, so aces enter as 11 and calculateHandValue lowers them.
    // Draws call random() on this list, so each rank has a 1/13 chance on every draw and nothing
    // is removed from a deck.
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

    // This local copy hides the top-level function of the same name inside this screen. Trace A,
    // A, 9: the sum starts at 31, one ace drops it to 21, and the loop stops with the other ace
    // still counted as 11. K, 7, A goes from 28 to 18. A two-card A, K stays at 21 untouched.
    fun calculateHandValue(cards: List<CyberCardValue>): Int {
        var sum = cards.sumOf { it.value }
        var aceCount = cards.count { it.rank == "A" }
        while (sum > 21 && aceCount > 0) {
            sum -= 10
            aceCount--
        }
        return sum
    }

    // Both totals are recomputed from the snapshot lists on each recomposition, so the score
    // labels follow every card as it is added.
    val playerTotal = calculateHandValue(playerCards)
    val dealerTotal = calculateHandValue(dealerCards)

    // The stake is checked against the balance, then placeBet is asked to accept it. Cards are
    // dealt only inside its callback, which replaces both hands with two fresh cards each. A
    // natural 21 for the player settles at once. Any other total leaves the round open for HIT,
    // STAND or DOUBLE. The dealer's two cards are not checked for 21 here.
    fun dealAction() {
        // totalCoins is the value read at the last recomposition. The deal button is already
        // disabled when the stake exceeds it, so this branch only sets the message.
        if (totalCoins < currentBet) {
            resultMessage = "INSUFFICIENT BANK BALANCE!"
            resultColor = CyberMagenta
            return
        }
        // On failure the previous hands stay on screen and only the restricted message is set.
        viewModel.placeBet(currentBet) { success ->
            if (success) {
                // Clearing first keeps cards from the last round out of the new totals.
                playerCards.clear()
                dealerCards.clear()
                // All four cards are independent draws: rank first, then suit, with the color
                // taken from the suit's slot.
                val p1 = cardValues.random()
                val p2 = cardValues.random()
                val p1Suit = cardSuits.random()
                playerCards.add(
                    CyberCardValue(
                        p1.first,
                        p1.second,
                        p1Suit,
                        cardSuitColors[cardSuits.indexOf(p1Suit)]
                    )
                )
                val p2Suit = cardSuits.random()
                playerCards.add(
                    CyberCardValue(
                        p2.first,
                        p2.second,
                        p2Suit,
                        cardSuitColors[cardSuits.indexOf(p2Suit)]
                    )
                )
                val d1 = cardValues.random()
                val d2 = cardValues.random()
                val d1Suit = cardSuits.random()
                dealerCards.add(
                    CyberCardValue(
                        d1.first,
                        d1.second,
                        d1Suit,
                        cardSuitColors[cardSuits.indexOf(d1Suit)]
                    )
                )
                val d2Suit = cardSuits.random()
                dealerCards.add(
                    CyberCardValue(
                        d2.first,
                        d2.second,
                        d2Suit,
                        cardSuitColors[cardSuits.indexOf(d2Suit)]
                    )
                )
                // isInGame turns on before the 21 check, so the blackjack branch below can switch
                // it back off within the same callback.
                isDealerHidden = true
                isInGame = true
                val pVal = calculateHandValue(playerCards)
                // Two cards reach 21 only as an ace plus a ten-value card, for example A + Q = 11
                // + 10.
                if (pVal == 21) {
                    // BLACKJACK instantly
                    val winnings = (currentBet * 2.5).toInt()
                    // A two-card 21 settles the hand at once, so it never reaches HIT or STAND.
                    // winnings is currentBet * 2.5 truncated to Int. The stake was never taken
                    // (placeBet only checks it), so the balance gains winnings - currentBet: a bet
                    // of 100 adds the +150 the message shows, a bet of 50 adds +75.
                    viewModel.updateCoins(winnings - currentBet)
                    // The high score gets the gross winnings rather than the net gain, so a bet of
                    // 100 records 250.
                    viewModel.recordHighScore(Constants.GAME_BLACKJACK, winnings)
                    resultMessage =
                        "【BLACKJACK】INITIALIZATION BREACH - +${winnings - currentBet} CR!"
                    resultColor = CyberGreen
                    // This branch never sets isDealerHidden to false, so the round ends with the
                    // hole card still locked.
                    isInGame = false
                }
            } else {
                resultMessage = "CLEARANCE REQUIRED: NODE IS RESTRICTED!"
                resultColor = CyberMagenta
            }
        }
    }

    // Adds one card to the player's hand. A total above 21 reveals the dealer, charges the stake
    // and ends the round. Exactly 21 does not end the round; the player still has to press STAND.
    fun hitAction() {
        val card = cardValues.random()
        val suit = cardSuits.random()
        playerCards.add(
            CyberCardValue(
                card.first,
                card.second,
                suit,
                cardSuitColors[cardSuits.indexOf(suit)]
            )
        )
        // Aces keep a hand alive here: A, 6 counts 17, and a 9 makes 26, which drops to 16, so it
        // is not a bust.
        val total = calculateHandValue(playerCards)
        if (total > 21) {
            isDealerHidden = false
            // The negative delta is the current stake, which DOUBLE has already doubled before it
            // calls hitAction.
            viewModel.updateCoins(-currentBet)
            resultMessage = "OVERLOAD/BUST! ENCRYPTION BREACHED. -$currentBet CR."
            resultColor = CyberMagenta
            isInGame = false
        }
    }

    // Reveals the hole card, then the coroutine keeps adding dealer cards while the dealer's total
    // is below 17 and compares the hands. The loop has no suspension point, so all dealer cards
    // are added in one go. A soft 17 such as A, 6 stops the dealer.
    fun standAction() {
        isDealerHidden = false
        coroutineScope.launch {
            // Dealer hits until 17
            while (calculateHandValue(dealerCards) < 17) {
                // Each dealer draw uses the same rank, suit and color lookup as the deal.
                val card = cardValues.random()
                val suit = cardSuits.random()
                dealerCards.add(
                    CyberCardValue(
                        card.first,
                        card.second,
                        suit,
                        cardSuitColors[cardSuits.indexOf(suit)]
                    )
                )
            }
            // Both totals are read after the dealer has finished drawing.
            val pScore = calculateHandValue(playerCards)
            val dScore = calculateHandValue(dealerCards)
            // A dealer bust is tested first, so any player total wins against it. Examples: player
            // 19 against dealer 17 wins; 18 against 18 falls to the draw branch. A busted player
            // never reaches this point, because hitAction ends the round and the STAND button is
            // only shown while a round is open.
            if (dScore > 21 || pScore > dScore) {
                viewModel.updateCoins(currentBet)
                // A win pays even money, and the stake itself is recorded as the score.
                viewModel.recordHighScore(Constants.GAME_BLACKJACK, currentBet)
                resultMessage = "ENCRYPTION CRACKED! SUCCESS +$currentBet CR."
                resultColor = CyberGreen
            } else if (pScore < dScore) {
                // A loss subtracts the stake, which after DOUBLE is the doubled amount.
                viewModel.updateCoins(-currentBet)
                resultMessage = "NODE DEFLECTED BY SYSTEM. FAILED -$currentBet CR."
                resultColor = CyberMagenta
            } else {
                // A draw makes no updateCoins call, so the balance stays as it was.
                resultMessage = "DRAW: TRACE REFUNDED."
                resultColor = CyberCyan
            }
            // The round closes only after settlement, so the stake controls come back once the
            // coins and message are written.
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
        // The header and the tier bar both take maxUnlocked, which is 1 when progress is null.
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
            // Taps do nothing while a round is open, so the screen stays until the hand is
            // settled.
            IconButton(
                onClick = {
                    if (!isInGame) {
                        onBack()
                    }
                },
                modifier = Modifier.testTag("blackjack_back_button")
            ) {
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

            // The badge shows totalCoins from progress, which only changes when the view model
            // delivers a new progress value.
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

        // A thin divider separates the fixed header from the scrolling table below it.
        Divider(color = CyberCyan.copy(alpha = 0.15f), thickness = 1.dp)

        // weight(1f) gives this column the space left between the header and the footer, and
        // verticalScroll lets the table and controls scroll inside that space.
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
                // The message and its color come from the last action that wrote them, including
                // failed deals.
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
                // The table appears once a hand has been dealt and stays after the round ends, so
                // the last hands stay visible until the next deal clears them.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, CyberMagenta.copy(alpha = 0.2f), RoundedCornerShape(12.dp))
                        .background(Color(0xFF0F0B13).copy(alpha = 0.7f))
                        .padding(12.dp)
                ) {
                    // Once revealed, dealerTotal counts every dealer card, including those the
                    // dealer drew during STAND.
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
                        // Only index 1 is masked. Cards the dealer draws during STAND arrive after
                        // the reveal, so they always show face up.
                        dealerCards.forEachIndexed { index, card ->
                            if (index == 1 && isDealerHidden) {
                                // The face-down card uses the same 64 by 96 size as face-up cards,
                                // so the row does not shift when the card is revealed.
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
                                // Face-up cards color the border, ranks and suit with the card's
                                // suitColor. The player's row below repeats this same layout.
                                Surface(
                                    modifier = Modifier
                                        .size(64.dp, 96.dp)
                                        .border(
                                            1.dp,
                                            card.suitColor.copy(alpha = 0.4f),
                                            RoundedCornerShape(6.dp)
                                        )
                                        .clip(RoundedCornerShape(6.dp)),
                                    color = CyberCardBg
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
                    // The player's score is never hidden and counts aces the same way as the
                    // dealer's.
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
                        // Player cards are always drawn face up, in the order they were dealt.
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
                                color = CyberCardBg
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
                // The three buttons share the width equally through weight(1f).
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
                            if (totalCoins >= currentBet * 2) {
                                // Doubling rewrites currentBet itself, so settlement in hitAction
                                // or standAction uses the doubled stake. The bet panel also shows
                                // that value after the hand. The guard compares coins with the
                                // doubled stake: a bet of 100 needs 200 coins.
                                currentBet *= 2
                                // currentBet is doubled before this call, so a bust here charges
                                // the doubled stake. Example: a bet of 100 with 250 coins doubles
                                // to 200, and a bust deducts 200.
                                hitAction()
                                // isInGame is read again after hitAction. A bust has already set
                                // it to false, so the dealer plays only when the single extra card
                                // did not bust.
                                if (isInGame) {
                                    standAction()
                                }
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(50.dp),
                        enabled = totalCoins >= currentBet * 2,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (totalCoins >= currentBet * 2) CyberYellow else CyberGray.copy(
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
                    // This label heads the stake controls shown between rounds.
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
                        // This shows the live stake, which after a DOUBLE is still the doubled
                        // value.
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
                        // A chip sets the stake only when the balance covers it. Tapping a chip
                        // above the balance leaves currentBet unchanged, with no message.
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
                    // The stake must be positive and no more than the balance. A stake of 500 with
                    // 300 coins disables DEAL and switches its label.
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
                        // The label uses the same comparison as isActionValid, so the insufficient
                        // text appears exactly when the button is disabled for a large stake.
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

/**
 * This overload takes its balance from the view model's totalCoins flow instead of a progress
 * object, starts the stake at 10 and keeps its own copies of the round state. It draws no layout
 * itself; it only sets up state and the local startDeal function.
 */
@Composable
fun BlackjackScreen(viewModel: GameViewModel) {
    // collectAsState recomposes this function on each value the flow emits.
    val totalCoins by viewModel.totalCoins.collectAsState()
    var betAmount by remember { mutableStateOf(10) }
    
    val playerCards = remember { mutableStateListOf<CyberCardValue>() }
    val dealerCards = remember { mutableStateListOf<CyberCardValue>() }
    var dealerHidden by remember { mutableStateOf(true) }
    var inGame by remember { mutableStateOf(false) }
    var resultMessage by remember { mutableStateOf("LOCATE AN EVEN SYNC DECK CHIP.") }
    var resultColor by remember { mutableStateOf(CyberCyan) }
    val coroutineScope = rememberCoroutineScope()

    // These are the same rank values as the first screen. Hearts and diamonds map to magenta and
    // clubs and spades to cyan through the index shared with suitColors.
    val ranks = listOf("A" to 11, "2" to 2, "3" to 3, "4" to 4, "5" to 5, "6" to 6, "7" to 7, "8" to 8, "9" to 9, "10" to 10, "J" to 10, "Q" to 10, "K" to 10)
    val suits = listOf("♥", "♦", "♣", "♠")
    val suitColors = listOf(CyberMagenta, CyberMagenta, CyberCyan, CyberCyan)

    // Start dealing a round
    fun startDeal() {
        // A stake above the balance returns silently without a message. The stake is not placed
        // with the view model here; coins move only at settlement.
        if (betAmount > totalCoins) return
        playerCards.clear()
        dealerCards.clear()
        // The round opens with the hole card hidden and a pending message before any card is
        // drawn.
        dealerHidden = true
        inGame = true
        resultMessage = "TRANSLATING INTERNET RISK PACKETS..."
        resultColor = CyberCyan

        // Deal cards
        playerCards.add(drawRandomCard(ranks, suits, suitColors))
        // Cards alternate player, dealer, player, dealer, so the dealer's second card, the hidden
        // one, is dealerCards[1].
        dealerCards.add(drawRandomCard(ranks, suits, suitColors))
        playerCards.add(drawRandomCard(ranks, suits, suitColors))
        dealerCards.add(drawRandomCard(ranks, suits, suitColors))

        // Check for quick blackjack
        val pTotal = calculateHandValue(playerCards)
        // Only a player natural settles the deal. Any other total leaves inGame true with the
        // pending message in place.
        if (pTotal == 21) {
            // The hole card is revealed so a dealer natural can be checked and shown.
            dealerHidden = false
            val dTotal = calculateHandValue(dealerCards)
            // When both hands hold 21 the round is a push, and the view model gets a reward of 0
            // with its message.
            if (dTotal == 21) {
                inGame = false
                resultMessage = "SECURITY PUSH: DUAL SYNC CHIP (DRAW)."
                resultColor = CyberGray
                viewModel.addGambleReward(0, "BLACKJACK SYNC: CHIPS COPIED")
            } else {
                inGame = false
                // Pays 3:2, truncated toward zero. A bet of 10 gives 15, and a bet of 15 gives 22.
                // The stake is never taken, so the reward passed is the winnings alone.
                val winnings = (betAmount * 1.5).toInt()
                resultMessage = "DECRYPTION SUCCESSFUL! BLACKJACK COMPLETE (+$winnings CR)"
                resultColor = CyberGreen
                // The truncated 3:2 winnings go to the view model, together with the reward
                // message.
                viewModel.addGambleReward(winnings, "SYS_UNLOCK: ENTIRE DATABASE DECRYPTED")
            }
        }
    }
}

// Helper to generate a random cyberpunk card
fun drawRandomCard(ranks: List<Pair<String, Int>>, suits: List<String>, suitColors: List<Color>): CyberCardValue {
    // The rank and the suit are separate draws with replacement. The rank comes uniformly from the
    // whole list, and one shared index picks both the suit and its color.
    val rankPair = ranks.random()
    // nextInt(4) returns 0 to 3, so suits and suitColors must each hold at least four entries, and
    // only the first four are ever used.
    val suitIndex = Random.nextInt(4)
    return CyberCardValue(rankPair.first, rankPair.second, suits[suitIndex], suitColors[suitIndex])
}

// Calculate hand total, handle Aces
fun calculateHandValue(cards: List<CyberCardValue>): Int {
    // An empty hand returns 0. Each ace starts at 11 and can be lowered at most once.
    var total = 0
    var aces = 0
    for (card in cards) {
        total += card.value
        if (card.rank == "A") aces++
    }
    // Lowering stops as soon as the total is 21 or less. A, A, A, A starts at 44 and drops to 34,
    // 24 and then 14, leaving one ace still worth 11.
    while (total > 21 && aces > 0) {
        total -= 10
        aces--
    }
    return total
}

// Action: Hit
fun hit(
    playerCards: SnapshotStateList<CyberCardValue>,
    viewModel: GameViewModel,
    ranks: List<Pair<String, Int>>,
    suits: List<String>,
    suitColors: List<Color>,
    inGame: MutableState<Boolean>,
    dealerHidden: MutableState<Boolean>,
    betAmount: MutableState<Int>,
    resultMessage: MutableState<String>,
    resultColor: MutableState<Color>
) {
    // This is the same step as hitAction, but a loss goes through deductGambleBet. A total of
    // exactly 21 does not end the round.
    playerCards.add(drawRandomCard(ranks, suits, suitColors))
    val pTotal = calculateHandValue(playerCards)
    if (pTotal > 21) {
        writeInGame(inGame, false)
        writeDealerHidden(dealerHidden, false)
        // The bet is read at this moment, so after doubleDown the message shows the doubled stake.
        writeResultMessage(resultMessage, "RISK OVERFLOW: SYSTEM BUST (-${readBet(betAmount)} CR).")
        writeResultColor(resultColor, CyberMagenta)
        // The view model is called after the flags and message are written, with the same stake
        // shown in the message.
        viewModel.deductGambleBet(readBet(betAmount), "CORE DEGRADED. RISK CRASH COMPLETE")
    }
}

// Action: Stand
fun stand(
    coroutineScope: CoroutineScope,
    dealerCards: SnapshotStateList<CyberCardValue>,
    playerCards: SnapshotStateList<CyberCardValue>,
    viewModel: GameViewModel,
    dealerHidden: MutableState<Boolean>,
    ranks: List<Pair<String, Int>>,
    suits: List<String>,
    suitColors: List<Color>,
    betAmount: MutableState<Int>,
    resultMessage: MutableState<String>,
    resultColor: MutableState<Color>,
    inGame: MutableState<Boolean>
) {
    // The reveal runs inside the coroutine, so the hole card turns over when the coroutine starts
    // rather than at the call itself.
    coroutineScope.launch {
        writeDealerHidden(dealerHidden, false)
        // Dealer plays
        var dTotal = calculateHandValue(dealerCards)
        while (dTotal < 17) {
            // An 800 ms pause before each dealer card makes the cards appear one at a time. The
            // pause is a suspension point, so cancelling the scope stops the dealer mid-turn
            // without any settlement.
            delay(800)
            dealerCards.add(drawRandomCard(ranks, suits, suitColors))
            dTotal = calculateHandValue(dealerCards)
        }

        // The player's total is read only after the dealer has finished drawing.
        val pTotal = calculateHandValue(playerCards)
        dTotal = calculateHandValue(dealerCards)

        // A dealer bust pays the stake, whatever the player holds.
        if (dTotal > 21) {
            writeResultMessage(resultMessage, "DEALER SYS_BUSTED! ENCRYPTION COMPLETED (+${readBet(betAmount)} CR).")
            writeResultColor(resultColor, CyberGreen)
            // The reward equals the stake, read through readBet at settlement time.
            viewModel.addGambleReward(readBet(betAmount) * 1, "SYSTEM EXTRACTED DOUBLE DATA CREDITS")
        } else if (pTotal > dTotal) {
            // A higher non-busted player total wins even money. For example, 20 against 18 adds
            // the stake.
            writeResultMessage(resultMessage, "DECRYPTION INTEGRATED! YOU WIN (+${readBet(betAmount)} CR).")
            writeResultColor(resultColor, CyberGreen)
            viewModel.addGambleReward(readBet(betAmount) * 1, "INTEGRITY CLEAR: WAGER WON")
        } else if (pTotal < dTotal) {
            writeResultMessage(resultMessage, "AI MAINFRAME PREVAILED! CHIPS TERMINATED (-${readBet(betAmount)} CR).")
            writeResultColor(resultColor, CyberMagenta)
            // The loss passes the stake to deductGambleBet.
            viewModel.deductGambleBet(readBet(betAmount), "RISK FAILURE: CREDITS DELETED")
        } else {
            // Equal totals make no view model call, so the coins stay unchanged.
            writeResultMessage(resultMessage, "SYMMETRIC ENCRYPTION: SECURE DRAW DETECTED.")
            writeResultColor(resultColor, CyberGray)
        }
        // inGame is cleared last, after coins and message, so the round stays open until
        // settlement is finished.
        writeInGame(inGame, false)
    }
}

/**
 * These accessors each do a single get or set on a MutableState, so state passed into the
 * top-level helpers can be read and written without property delegation.
 */
fun readBet(betAmount: MutableState<Int>): Int = betAmount.value

fun writeBet(betAmount: MutableState<Int>, value: Int) { betAmount.value = value }

fun readInGame(inGame: MutableState<Boolean>): Boolean = inGame.value

fun writeInGame(inGame: MutableState<Boolean>, value: Boolean) { inGame.value = value }

fun writeDealerHidden(dealerHidden: MutableState<Boolean>, value: Boolean) { dealerHidden.value = value }

fun writeResultMessage(resultMessage: MutableState<String>, value: String) { resultMessage.value = value }

fun writeResultColor(resultColor: MutableState<Color>, value: Color) { resultColor.value = value }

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
    // Doubling needs coins equal to at least twice the current stake; for example, a bet of 10
    // needs 20. Otherwise the call does nothing and shows no message.
    if (totalCoins >= readBet(betAmount) * 2) {
        // The doubled stake is stored before the draw, so both the bust path and stand read the
        // new amount.
        writeBet(betAmount, readBet(betAmount) * 2)
        // Doubling draws exactly one card; the player gets no further HIT afterward.
        playerCards.add(drawRandomCard(ranks, suits, suitColors))
        val score = calculateHandValue(playerCards)
        // A bust deducts the doubled stake at once: a bet of 10 becomes 20, and 20 is charged.
        if (score > 21) {
            writeInGame(inGame, false)
            writeDealerHidden(dealerHidden, false)
            writeResultMessage(resultMessage, "DOUBLE RISK OVERFLOW: SYSTEM BUST (-${readBet(betAmount)} CR).")
            writeResultColor(resultColor, CyberMagenta)
            viewModel.deductGambleBet(
                readBet(betAmount),
                "RISK FAILURE: DOUBLE CRASH SYSTEM"
            )
        } else {
            // Without a bust the dealer plays at once through stand, which settles with the
            // doubled stake.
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

/**
 * Back navigation happens only when no round is open; otherwise the tap is dropped.
 */
fun handleBack(onBack: () -> Unit, inGame: MutableState<Boolean>) {
    if (!readInGame(inGame)) onBack()
}

@Composable
private fun CoinsBar(totalCoins: Int) {
    // The coin icon sits to the left of a two-line label and value.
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
                style = MaterialTheme.typography.labelSmall.copy(color = CyberYellow.copy(alpha = 0.8f), fontSize = 8.sp, fontWeight = FontWeight.Bold)
            )
            // %04d pads to four digits, so 75 shows as 0075 CR while 12345 keeps all five digits.
            Text(
                text = "%04d CR".format(totalCoins),
                style = MaterialTheme.typography.bodyMedium.copy(color = CyberWhite, fontSize = 12.sp, fontWeight = FontWeight.Black)
            )
        }
    }
}

@Composable
private fun ResultFeedback(resultColor: MutableState<Color>, resultMessage: String) {
    // The message arrives as a plain String, so new text needs the caller to recompose with it,
    // while the label color is read from the state inside this function.
    Column(
        modifier = Modifier
            .padding(12.dp)
    ) {
        // Reading resultColor.value here makes this label recompose whenever that state's color
        // changes. The message below always stays CyberWhite.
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
                color = CyberWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}

// Rank at the top, suit centered, rank again aligned to the end at the bottom.
@Composable
private fun CardFace(card: CyberCardValue) {
    // Unlike the inline card faces in BlackjackScreen, the ranks here are always CyberWhite and
    // only the suit takes the card's suitColor. fillMaxSize makes the face fill whatever container
    // holds it.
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
                color = CyberWhite,
                fontWeight = FontWeight.Black,
                fontSize = 16.sp
            )
        )
        Text(
            card.suit,
            style = MaterialTheme.typography.titleMedium.copy(
                color = card.suitColor,
                textAlign = TextAlign.Center
            ),
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            card.rank,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = CyberWhite,
                fontWeight = FontWeight.Black,
                textAlign = TextAlign.End,
                fontSize = 16.sp
            ),
            modifier = Modifier.fillMaxWidth()
        )
    }
}

@Composable
fun cardFace(
    card: CyberCardValue,

) {
    // This draws the same three texts with the same styles and spacing as CardFace; only the
    // visibility and the way the parameters are written differ.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(6.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = card.rank,
            style = MaterialTheme.typography.bodyMedium.copy(color = CyberWhite, fontSize = 16.sp, fontWeight = FontWeight.Black)
        )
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
                color = CyberWhite,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                textAlign = androidx.compose.ui.text.style.TextAlign.End
            )
        )
    }
}

private fun hitClick(
    playerCards: androidx.compose.runtime.snapshots.SnapshotStateList<CyberCardValue>,
    viewModel: GameViewModel,
    ranks: List<Pair<String, Int>>,
    suits: List<String>,
    suitColors: List<Color>,
    inGame: MutableState<Boolean>,
    dealerHidden: MutableState<Boolean>,
    betAmount: MutableState<Int>,
    resultMessage: MutableState<String>,
    resultColor: MutableState<Color>,
) {
    // Forwards every argument to hit unchanged and in the same order, so the bust and settlement
    // rules are hit's.
    hit(playerCards, viewModel, ranks, suits, suitColors, inGame, dealerHidden, betAmount, resultMessage, resultColor)
}

private fun standClick(
    scope: kotlinx.coroutines.CoroutineScope,
    dealerCards: androidx.compose.runtime.snapshots.SnapshotStateList<CyberCardValue>,
    playerCards: androidx.compose.runtime.snapshots.SnapshotStateList<CyberCardValue>,
    viewModel: GameViewModel,
    dealerHidden: MutableState<Boolean>,
    ranks: List<Pair<String, Int>>,
    suits: List<String>,
    suitColors: List<Color>,
    betAmount: MutableState<Int>,
    resultMessage: MutableState<String>,
    resultColor: MutableState<Color>,
    inGame: MutableState<Boolean>,
) {
    // Forwards to stand unchanged, so the dealer's turn runs in the given scope and settles when
    // that coroutine finishes.
    stand(scope, dealerCards, playerCards, viewModel, dealerHidden, ranks, suits, suitColors, betAmount, resultMessage, resultColor, inGame)
}

private fun doubleDownClick(
    totalCoins: Int,
    playerCards: androidx.compose.runtime.snapshots.SnapshotStateList<CyberCardValue>,
    viewModel: GameViewModel,
    betAmount: MutableState<Int>,
    ranks: List<Pair<String, Int>>,
    suits: List<String>,
    suitColors: List<Color>,
    inGame: MutableState<Boolean>,
    dealerHidden: MutableState<Boolean>,
    resultMessage: MutableState<String>,
    resultColor: MutableState<Color>,
    scope: kotlinx.coroutines.CoroutineScope,
    dealerCards: androidx.compose.runtime.snapshots.SnapshotStateList<CyberCardValue>,
) {
    // totalCoins is passed by value, so doubleDown's guard compares against the balance known when
    // the click was handled.
    doubleDown(totalCoins, playerCards, viewModel, betAmount, ranks, suits, suitColors, inGame, dealerHidden, resultMessage, resultColor, scope, dealerCards)
}

// Caps the chip amount at the player's coins, but never below 10.
private fun setBetFromChip(amt: Int, totalCoins: Int, betAmount: MutableState<Int>) {
    // This caps amt at the larger of totalCoins and 10. With 300 coins, a chip of 500 gives 300
    // and a chip of 50 gives 50. With 5 coins, a chip of 50 gives 10. A chip below 10 passes
    // through unchanged.
    betAmount.value = amt.coerceAtMost(totalCoins.coerceAtLeast(10))
}

@Composable
private fun RowScope.amountLabel(amt: Int) {
    // Shows only the number, with no unit. The RowScope receiver means it can only be called
    // inside Row content.
    Text(
        text = "$amt",
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun RowScope.decryptLabel(totalCoins: Int, betAmount: MutableState<Int>) {
    // betAmount.value is read during composition, so the label updates when the stake changes. A
    // stake equal to the balance still counts as enough.
    Text(
        text = if (totalCoins < betAmount.value) "INSUFFICIENT CR" else "DECRYPT MAIN CHANNEL",
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
    )
}
