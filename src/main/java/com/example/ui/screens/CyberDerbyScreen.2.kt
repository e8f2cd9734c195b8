package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow

// Delegated state values used by the derby screen, plus the back action
// that is ignored while a race is running.
private class CyberDerbyScreenState(alphaPulseState: State<Float>) {
    /**
     * Starts at id 1 while horsesList is still empty.
     */
    var selectedHorseId: Int by mutableStateOf(1)

    var betAmount: Int by mutableStateOf(100)

    var raceActive: Boolean by mutableStateOf(false)

    var raceFinished: Boolean by mutableStateOf(false)

    var horsesList: List<CyberHorse> by mutableStateOf(emptyList())

    var isListLoading: Boolean by mutableStateOf(false)

    var refreshTrigger: Int by mutableStateOf(0)

    var winningHorseId: Int? by mutableStateOf(null)

    /**
     * Delegates to the passed State, so each read returns its current value and no copy is stored
     * here.
     */
    val alphaPulse: Float by alphaPulseState

    /**
     * Only raceActive blocks leaving; once it is false, back works whether or not raceFinished is
     * set.
     */
    fun onBackIfNotRacing(onBack: () -> Unit) {
        if (!raceActive) {
            onBack()
        }
    }
}

// Compact custom currency indicator
@Composable
private fun CoinBalance(totalCoins: Int) {
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = "🪙", fontSize = 16.sp, modifier = Modifier.padding(end = 6.dp))
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                text = "CREDITS",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = CyberYellow.copy(alpha = 0.8f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 8.sp
                )
            )
            Text(
                text = "%04d CR".format(totalCoins),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = CyberWhite,
                    fontWeight = FontWeight.Black,
                    fontSize = 12.sp
                )
            )
        }
    }
}
