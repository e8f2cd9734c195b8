package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberWhite

// Header block of the cyber derby screen: the forecast labels, the clickable
// refresh box and the description text.
@Composable
fun CyberDerbyHeaderContent(refreshTrigger: MutableState<Int>) {
Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween puts the title at the start and the refresh box at the end of the
            // full-width row.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "DAILY TERMINAL CYBER-FORECAST",
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = CyberCyan,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.sp
                    )
                )
                // Modifier order matters here: clickable comes before padding, so taps on the
                // padded area also count, and background comes before padding, so the tint fills
                // the whole box. The header never reads refreshTrigger and only passes it to
                // refreshForecast.
                Box(
                    modifier = Modifier
                        .border(1.dp, CyberCyan, RoundedCornerShape(4.dp))
                        .background(CyberCyan.copy(alpha = 0.1f))
                        .clickable { refreshForecast(refreshTrigger) }
                        .padding(horizontal = 8.dp, vertical = 2.dp)
                ) {
                    // The 8.sp size replaces the labelSmall size, while the colour and weight
                    // match the title.
                    Text(
                        "CYCLE RACERS",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberCyan,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
            Spacer(Modifier.height(4.dp))
            // The pool size and competitor count are literal text, so they do not follow any
            // change in the data they describe.
            Text(
                "Racing horse pool holds 100 historical entities. Five competitors have been drafted randomly from Room memory below. Analyze stats, recent positions, and total career wins to make your Solo-Win (\u5358\u52dd) placement.",
                style = MaterialTheme.typography.bodySmall.copy(
                    color = CyberWhite.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    lineHeight = 14.sp
                )
            )
        }
}
