/*
 * Builds the neon styling for a Compose game screen: two drawing modifiers and three composables
 * for a header, a tier bar and a footer. The modifiers only add drawing; retroScanlines paints
 * over a component's content and neonBorder paints underneath it. CyberHeader and
 * TierProgressionBar both read maxUnlocked, showing it as a padded level label and as a
 * ten-segment bar. CyberFooter takes no input and shows fixed labels.
 */
package com.example.ui.theme

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content is drawn first so the lines land on top of it. Lines start at y = 0 and repeat every 12
 * px while y is below the height, so a 30 px tall component gets lines at 0, 12 and 24. Spacing
 * and stroke are raw pixels, not dp, so the lines sit closer together on screen on denser
 * displays.
 */
fun Modifier.retroScanlines(): Modifier = this.drawWithContent {
    drawContent()
    val lineSpacing = 12f
    var y = 0f
    while (y < size.height) {
        drawLine(
            color = CyberCyan.copy(alpha = 0.04f),
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 2f
        )
        y += lineSpacing
    }
}

fun Modifier.neonBorder(
    color: Color,
    shape: RoundedCornerShape = RoundedCornerShape(12.dp),
    glowRadius: Float = 15f
): Modifier = this.drawBehind {
    // The rectangle is shifted out by one border width and grown by twice that, so its edge sits 1
    // dp outside the bounds. The 8 px stroke is centred on that edge, so part of it can fall
    // inside the bounds, under the content. glowRadius is used directly as the corner radius in
    // pixels.
    val borderWidth = 1.dp.toPx()
    // Outer glow
    drawRoundRect(
        color = color.copy(alpha = 0.3f),
        topLeft = Offset(-borderWidth, -borderWidth),
        size = size.copy(
            width = size.width + borderWidth * 2,
            height = size.height + borderWidth * 2
        ),
        cornerRadius = androidx.compose.ui.geometry.CornerRadius(glowRadius, glowRadius),
        style = androidx.compose.ui.graphics.drawscope.Stroke(width = 8f)
    )
}

@Composable
fun CyberHeader(maxUnlocked: Int) {
    // drawBehind comes before padding, so the accent line spans the whole row, padding included.
    // Drawn at y = size.height, half of its 2 px stroke falls below the row.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0A0A0A))
            .drawBehind {
                // Bottom accent line
                drawLine(
                    color = CyberCyan.copy(alpha = 0.2f),
                    start = Offset(0f, size.height),
                    end = Offset(size.width, size.height),
                    strokeWidth = 2f
                )
            }
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "SYSTEM STATUS: ACTIVE",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = CyberCyan.copy(alpha = 0.6f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Text(
                text = "CYBER REVERSI",
                style = MaterialTheme.typography.titleLarge.copy(
                    color = CyberCyan,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
            )
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End
        ) {
            Text(
                text = "CURRENT TIER",
                style = MaterialTheme.typography.labelSmall.copy(
                    color = CyberMagenta.copy(alpha = 0.7f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // %02d pads to two digits: 3 gives "LEVEL 03" and 10 gives "LEVEL 10". Larger
                // values are not clipped, and formatting uses the default locale.
                Text(
                    text = String.format("LEVEL %02d", maxUnlocked),
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = CyberMagenta,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Black
                    )
                )
                Spacer(Modifier.width(4.dp))
                Box(
                    modifier = Modifier
                        .border(1.dp, CyberMagenta, RoundedCornerShape(2.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                ) {
                    // "FINAL" appears only when maxUnlocked is exactly 10. Every other value,
                    // including values above 10, shows "CORE".
                    Text(
                        text = if (maxUnlocked == 10) "FINAL" else "CORE",
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = CyberMagenta,
                            fontSize = 8.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }
}

@Composable
fun TierProgressionBar(maxUnlocked: Int) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The bar always has ten segments. With maxUnlocked = 4, tiers 1–3 are solid, tier 4
        // pulses and tiers 5–10 are faint. A value of 0 or below leaves every tier locked; above
        // 10, every tier is unlocked and none pulses.
        for (tier in 1..10) {
            val isUnlocked = tier <= maxUnlocked
            val isCurrent = tier == maxUnlocked
            
            // Current and unlocked tiers get the same colour, so only the pulsing alpha applied
            // below sets the current tier apart.
            val tierColor = when {
                isCurrent -> CyberGreen // Active unlocked color
                isUnlocked -> CyberGreen // Unlocked color
                else -> CyberPurple.copy(alpha = 0.3f) // Locked color
            }

            val glowColor = when {
                isUnlocked -> CyberGreen
                else -> Color.Transparent
            }

            // Pulse alpha for current tier
            val infiniteTransition = rememberInfiniteTransition(label = "")
            // Each of the ten segments remembers its own transition and keeps it running, though
            // only the current tier reads alpha. The value eases from 0.4 to 1.0 over 800 ms and
            // then runs back, one reversing cycle after another.
            val alpha by infiniteTransition.animateFloat(
                initialValue = 0.4f,
                targetValue = 1.0f,
                animationSpec = infiniteRepeatable(
                    animation = tween(durationMillis = 800, easing = EaseInOutSine),
                    repeatMode = RepeatMode.Reverse
                ),
                label = ""
            )

            // weight(1f) gives the ten boxes equal shares of the row width that is left after the
            // nine 4 dp gaps.
            Box(
                modifier = Modifier
                    .height(4.dp)
                    .weight(1f)
                    .background(
                        color = if (isCurrent) tierColor.copy(alpha = alpha) else tierColor,
                        shape = RoundedCornerShape(2.dp)
                    )
                    .drawBehind {
                        // The 8 px line is centred on a 4 dp tall box, so it can spill above and
                        // below the box. Because it is drawn behind, the box's own background
                        // covers it wherever they overlap.
                        if (isUnlocked) {
                            drawLine(
                                color = glowColor.copy(alpha = 0.5f),
                                start = Offset(0f, size.height / 2f),
                                end = Offset(size.width, size.height / 2f),
                                strokeWidth = 8f
                            )
                        }
                    }
            )
        }
    }
}

@Composable
fun CyberFooter() {
    // The three labels are fixed strings, set in dark text on a cyan band and spread edge to edge
    // by SpaceBetween.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(CyberCyan)
            .padding(horizontal = 16.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = "CPU_TEMP: 42°C",
            style = MaterialTheme.typography.labelSmall.copy(
                color = CyberBlack,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Text(
            text = "CYBER_CORE_STABLE",
            style = MaterialTheme.typography.labelSmall.copy(
                color = CyberBlack,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold
            )
        )
        Text(
            text = "MEM_ADDR: 0xFF023A",
            style = MaterialTheme.typography.labelSmall.copy(
                color = CyberBlack,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold
            )
        )
    }
}
