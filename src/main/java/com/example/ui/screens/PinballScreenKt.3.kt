package com.example.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.cyberBlack
import com.example.ui.theme.cyberCyan
import com.example.ui.theme.cyberGreen
import com.example.ui.theme.cyberMagenta
import com.example.ui.theme.cyberYellow

@Composable
fun PinballTelemetryLine(systemLog: MutableState<String>) {
    // The log is uppercased only for display, and the stored value keeps its own case. Reading
    // systemLog.value during composition redraws this line on each update.
    Text(
        text = "> [TELEMETRY_LOG]: ${systemLog.value.uppercase()}",
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelSmall.copy(
            color = cyberGreen,
            fontSize = 9.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace
        ),
        textAlign = TextAlign.Start
    )
}

@Composable
fun LeftFlipperLabel(leftPaddleActive: MutableState<Boolean>) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = "◀ LEFT FLIPPER",
            color = if (leftPaddleActive.value) cyberBlack else cyberCyan,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black
        )
    }
}

@Composable
fun PlungerLabel(isPlungerCharging: MutableState<Boolean>, plungerPower: MutableState<Float>) {
    Box(contentAlignment = Alignment.Center) {
        // Reading both states here makes this label recompose whenever charging toggles or power
        // changes. Power is scaled by ten and truncated toward zero, so 0.47 shows "CHARGE" above
        // "4"; while idle the label reads "LAUNCH" above "[HOLD]".
        Text(
            text = if (isPlungerCharging.value) "CHARGE\n${(plungerPower.value * 10).toInt()}" else "LAUNCH\n[HOLD]",
            color = if (isPlungerCharging.value) cyberBlack else cyberYellow,
            fontSize = 10.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun RightFlipperLabel(rightPaddleActive: MutableState<Boolean>) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            text = "RIGHT FLIPPER ▶",
            color = if (rightPaddleActive.value) cyberBlack else cyberMagenta,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black
        )
    }
}
