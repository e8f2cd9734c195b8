/*
 * Runs one slot spin as a suspend routine. It animates three reels in turn by writing random
 * indices into shared Compose state, then scores the final symbols and publishes the payout and
 * message. Reels stop in order 1, 2, 3, each clearing its own spinning flag, so the caller sets
 * those flags and isSpinningGlobal before launching it. A positive win is credited through the
 * view model after the global flag clears.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.ui.viewmodel.GameViewModel
import kotlin.random.Random
import kotlinx.coroutines.delay

suspend fun spinReels(
    symbols: List<ReelSymbol>,
    currentBet: Int,
    viewModel: GameViewModel,
    reel1Index: MutableState<Int>,
    isReel1Spinning: MutableState<Boolean>,
    reel2Index: MutableState<Int>,
    isReel2Spinning: MutableState<Boolean>,
    reel3Index: MutableState<Int>,
    isReel3Spinning: MutableState<Boolean>,
    payoutWon: MutableState<Int>,
    resultText: MutableState<String>,
    isSpinningGlobal: MutableState<Boolean>
) {
    // Stagger stopping of individual reels
    // Reel 1 stops first
    var countReel1 = 0
    // 13 ticks at 60 ms, so reel 1 shuffles for about 780 ms.
    while (countReel1 < 13) {
        delay(60L)
        // symbols must be non-empty, since nextInt throws for a bound of zero.
        reel1Index.value = Random.nextInt(symbols.size)
        countReel1++
    }
    isReel1Spinning.value = false

    // Reel 2 stops second
    var countReel2 = 0
    // Reel 2 starts its 7 × 90 ms (630 ms) run only after reel 1 has stopped.
    while (countReel2 < 7) {
        delay(90L)
        reel2Index.value = Random.nextInt(symbols.size)
        countReel2++
    }
    isReel2Spinning.value = false

    // Reel 3 stops last
    var countReel3 = 0
    // 7 × 120 ms, about 840 ms.
    while (countReel3 < 7) {
        delay(120L)
        reel3Index.value = Random.nextInt(symbols.size)
        countReel3++
    }
    isReel3Spinning.value = false

    // Evaluation phase
    val idx1 = reel1Index.value
    val idx2 = reel2Index.value
    val idx3 = reel3Index.value

    val s1 = symbols[idx1]
    val s2 = symbols[idx2]
    val s3 = symbols[idx3]

    // Match mapping and multipliers
    var won = 0
    var message = ""

    when {
        // Checked before the general triple so three GLITCH pay nothing.
        s1.name == "GLITCH" && s2.name == "GLITCH" && s3.name == "GLITCH" -> {
            won = 0
            message = "CRITICAL HARDWARE FAIL: COMPLETE LOSS"
        }
        s1.name == s2.name && s2.name == s3.name -> {
            // For example, bet 10 with weight 5 pays 50.
            won = currentBet * s1.weight
            message = "JACKPOT ALIGNMENT! 3 OF A KIND (+ $won CR)"
        }
        s1.name == s2.name && s1.name != "GLITCH" -> {
            // A pair pays 1.5× truncated: bet 15 gives 22. GLITCH pairs are excluded.
            won = (currentBet * 1.5).toInt()
            message = "STABLE WAVE ALIGNMENT (+ $won CR)"
        }
        s2.name == s3.name && s2.name != "GLITCH" -> {
            won = (currentBet * 1.5).toInt()
            message = "STABLE WAVE ALIGNMENT (+ $won CR)"
        }
        s1.name == s3.name && s1.name != "GLITCH" -> {
            won = (currentBet * 1.5).toInt()
            message = "STABLE WAVE ALIGNMENT (+ $won CR)"
        }
        else -> {
            won = 0
            message = "WAVE INTERFERENCE: DECOHERENCE"
        }
    }

    payoutWon.value = won
    resultText.value = message
    isSpinningGlobal.value = false

    if (won > 0) {
        viewModel.addGambleReward(won, "QUANTUM HARVEST: INJECTED +$won CR")
    }
}
