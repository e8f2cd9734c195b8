package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cyberGray
import com.example.ui.theme.cyberGreen
import com.example.ui.theme.cyberWhite
import com.example.ui.theme.cyberYellow

/**
 * Int addition wraps past Int.MAX_VALUE to a negative value, but the trigger still differs from
 * its previous value.
 */
private fun incrementRefreshTrigger(refreshTrigger: MutableState<Int>) { setRefreshTrigger(refreshTrigger, (refreshTriggerOf(refreshTrigger) + 1)) }

private fun selectHorse(horse: CyberHorse, selectedHorseId: MutableState<Int>) { setSelectedHorseId(selectedHorseId, horse.id) }

// Caps the chosen amount at the player's coins, but never below the minimum bet of 10
private fun setBetAmountCapped(amt: Int, totalCoins: Int, betAmount: MutableState<Int>) {setBetAmount(betAmount, amt.coerceAtMost(totalCoins.coerceAtLeast(10)))}

@Composable
private fun RowScope.BetChipLabel(amt: Int) { Text(amt.toString(), fontSize = 10.sp, fontWeight = FontWeight.Bold) }

/**
 * Stakes the whole balance, floored at 10. With 4 coins the bet becomes 10, which is more than the
 * player holds.
 */
private fun setMinBet(totalCoins: Int, betAmount: MutableState<Int>) {setBetAmount(betAmount, totalCoins.coerceAtLeast(10))}

/**
 * Does nothing while a race is already active, so repeated taps cannot restart it.
 */
private fun activateRace(isBetValid: Boolean, raceActive: MutableState<Boolean>) {if (isBetValid && !raceActiveOf(raceActive)) { setRaceActive(raceActive, true) }}

@Composable
private fun RowScope.RaceButtonLabel(totalCoins: Int, betAmount: MutableState<Int>) {
    // The bet can exceed the balance because both bet setters floor at 10. With 4 coins and a bet
    // of 10, this label reads INSUFFICIENT FUNDS.
    Text(
        if (totalCoins < betAmountOf(betAmount)) "INSUFFICIENT FUNDS" else "INITIATE RACING SEQUENCE",
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
    )
}

@Composable
private fun RaceStatusRow(raceActive: MutableState<Boolean>, alphaPulse: State<Float>, selectedHorseId: MutableState<Int>, betAmount: MutableState<Int>) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot uses a 100.dp corner radius on a 10.dp box, which draws it as a circle. It
        // pulses green only during a race and is grey otherwise.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // Pulsing indicator
            Box(
                modifier = Modifier
                    .size(10.dp)
                    .background(
                        if (raceActiveOf(raceActive)) cyberGreen.copy(alpha = alphaPulseOf(alphaPulse)) else cyberGray,
                        RoundedCornerShape(100.dp)
                    )
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = if (raceActiveOf(raceActive)) "LIVE KINETIC STREAMING..." else "FINAL RACE REPORT",
                style = MaterialTheme.typography.labelSmall.copy(color = cyberWhite, fontWeight = FontWeight.Bold)
            )
        }
        Text(
            text = "BET: #${selectedHorseIdOf(selectedHorseId)} (${betAmountOf(betAmount)} CR)",
            style = MaterialTheme.typography.labelSmall.copy(color = cyberYellow)
        )
    }
}
