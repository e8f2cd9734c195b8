/*
 * Paints a canvas backdrop of faint evenly spaced dividers and a finish line, both scaled to the
 * canvas size. It also shows a scrollable column of log lines in which winner entries stand out,
 * and puts race state back to its starting values in place. The functions share no state of their
 * own: the caller owns the progress list and the finished flag, and the reset function writes
 * straight into them.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.CyberYellow

// Helpers for CyberDerbyScreen: the race track grid drawing, the scrolling kinetic log panel,
// and the reset of race state.

fun DrawScope.drawRaceGrid() {
    // The finish line sits at 92% of the width, so on a 500px-wide canvas it is drawn at x = 460.
    val finishLineX = size.width * 0.92f
    val laneCount = 10
    val gridWidth = size.width
    // With 10 columns the loop draws 9 interior dividers and skips both outer edges; at 500px they
    // fall every 50px.
    val columnWidth = gridWidth / laneCount.toFloat()

    // Draw vertical track divider lanes
    for (i in 1 until laneCount) {
        drawLine(
            color = Color.White.copy(alpha = 0.10f),
            start = Offset(i * columnWidth, 0f),
            end = Offset(i * columnWidth, size.height),
            strokeWidth = 1f
        )
    }

    // Draw the Cyber Magenta finish line
    drawLine(
        color = CyberMagenta.copy(alpha = 0.70f),
        start = Offset(finishLineX, 0f),
        end = Offset(finishLineX, size.height),
        strokeWidth = 2f
    )
}

@Composable
fun LogStreamPanel(matchLogs: List<String>) {
    // The header scrolls together with the entries, and the scroll position is remembered across
    // recompositions.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = ":: KINETIC LOGSTREAM",
            style = MaterialTheme.typography.labelSmall.copy(
                color = CyberCyan,
                fontWeight = FontWeight.Bold
            )
        )
        Spacer(modifier = Modifier.height(4.dp))
        // Entries appear in list order, and only a line starting with the exact, case-sensitive
        // prefix SYS_WINNER is drawn in yellow.
        matchLogs.forEach { log ->
            Text(
                text = log,
                style = MaterialTheme.typography.bodySmall.copy(
                    color = if (log.startsWith("SYS_WINNER")) CyberYellow else CyberWhite.copy(alpha = 0.70f),
                    fontSize = 10.sp
                )
            )
        }
    }
}

/**
 * horseProgress must hold at least five elements or indexing throws IndexOutOfBoundsException; any
 * entries beyond index 4 are left as they are.
 */
fun resetHorseProgress(
    horseProgress: MutableList<Float>,
    raceFinished: MutableState<Boolean>
) {
    raceFinished.value = false
    // Put all five horses back at the start line
    for (i in 0 until 5) {
        horseProgress[i] = 0f
    }
}
