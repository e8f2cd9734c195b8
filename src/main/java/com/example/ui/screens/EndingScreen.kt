/*
 * Shows the end-of-game victory screen: a pulsing alert banner, a credits panel that scrolls by
 * itself, and a tilted button that calls onContinue. One infinite transition produces an alpha
 * value that tints the banner background. A single ScrollState is shared by two parts: a
 * LaunchedEffect loop that moves it forward step by step, and the verticalScroll modifier on the
 * credits column that reads it. The outer column stacks the header, tier bar, a weighted middle
 * section and the footer, so the middle section gets whatever height is left.
 */
package com.example.ui.screens

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.*
import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun EndingScreen(onContinue: () -> Unit) {
    // This one ScrollState drives both the auto-scroll loop below and the credits column's
    // verticalScroll, so both must use this same instance; with separate states the loop would
    // move nothing on screen.
    val scrollState = rememberScrollState()
    
    val infiniteTransition = rememberInfiniteTransition(label = "banner_pulse")
    // Alpha swings from 0.2 to 1.0 over 800 ms and then back, forever. The banner multiplies it by
    // 0.15, so its magenta tint ranges from 0.03 to 0.15 alpha.
    val alertAlpha by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = EaseInOutSine),
            repeatMode = RepeatMode.Reverse
        ),
        label = "alert"
    )

    // Auto-scroll credits slowly
    LaunchedEffect(Unit) {
        // The loop condition is checked only after this one-second pause. If the credits fit
        // without scrolling, maxValue stays 0 and the loop body never runs.
        delay(1000L)
        // Keyed on Unit, this effect starts once while the screen stays in composition and ends
        // when scrollState.value reaches maxValue.
        while (scrollState.value < scrollState.maxValue) {
            // Each step asks for 40 px more over 120 ms at constant speed, then waits 100 ms.
            // ScrollState keeps the position between 0 and maxValue, so the last step stops at the
            // end and the loop exits. For example, a maxValue of 1000 takes 25 steps of about 220
            // ms each, roughly 5.5 s after the first delay.
            scrollState.animateScrollTo(
                scrollState.value + 40,
                animationSpec = tween(120, easing = LinearEasing)
            )
            delay(100L)
        }
    }

    val stars = remember {
        List(40) {
            Triple(
                Random.nextFloat(),
                Random.nextFloat(),
                Random.nextFloat() * 10f + 5f
            )
        }
    }

    // Scanline, gradient and system-bar padding are all applied to this outer column, so the
    // header and footer sit inside the status bar and navigation bar insets.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(CyberBlack, CyberDarkBg)
                )
            )
            .retroScanlines()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Both header widgets get the fixed value 10, which matches the "LEVEL 10 DEFEATED" credit
        // line below.
        CyberHeader(maxUnlocked = 10)
        TierProgressionBar(maxUnlocked = 10)

        // weight(1f) lets this section take the height left between header and footer. Inside it,
        // the credits box also has weight(1f), so SpaceBetween only shares out the spacers while
        // the credits panel absorbs the spare height.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Glowing header pulse
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .neonBorder(CyberMagenta, RoundedCornerShape(12.dp), 15f)
                    .border(2.dp, CyberMagenta, RoundedCornerShape(12.dp))
                    .background(CyberMagenta.copy(alpha = alertAlpha * 0.15f))
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                // The banner text sits inside a box whose background alpha comes from alertAlpha,
                // so the whole banner pulses while the text stays fully opaque.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The title is framed by two identical yellow star icons, each with its own
                    // content description.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = "Omega Breach",
                            tint = CyberYellow,
                            modifier = Modifier.size(24.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = ":: SYSTEM COMPROMISED ::",
                            style = MaterialTheme.typography.titleLarge.copy(
                                color = CyberYellow,
                                fontWeight = FontWeight.ExtraBold,
                                fontFamily = FontFamily.Monospace
                            )
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(
                            imageVector = Icons.Default.Star,
                            contentDescription = "Omega Breach",
                            tint = CyberYellow,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = "GRANDMASTER OMEGA CORE SHUT DOWN SUCCESSFUL.",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = CyberWhite,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            fontFamily = FontFamily.Monospace
                        )
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Main Scrolling Credits Container
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .neonBorder(CyberCyan, RoundedCornerShape(16.dp), 15f)
                    .border(1.dp, CyberCyan.copy(alpha = 0.3f), RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp))
                    .background(CyberCardBg.copy(alpha = 0.7f))
                    .padding(24.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The credits box clips to its rounded shape before padding, so text scrolled past
                // the edge is cut off at the rounded corners. This column fills the box and
                // scrolls with the shared state, and its 20 dp spacing adds to the explicit
                // spacers between sections.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(scrollState),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // testTag lets UI tests find the victory heading without matching its text.
                    Text(
                        text = "VICTORY REPORT",
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = CyberCyan,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 2.sp
                        ),
                        modifier = Modifier.testTag("ending_victory_tag")
                    )

                    // This spacer adds to the column's 20 dp spacedBy gap, so the heading has
                    // extra room above the credit rows.
                    Spacer(modifier = Modifier.height(10.dp))

                    // Each credit row is a CreditItem, a small gray title stacked over a bold
                    // centered value, all filling the column's width.
                    CreditItem(title = "OPERATOR CORE ID", value = "operator@mail.example")
                    CreditItem(title = "SYSTEM OVERLORD STATUS", value = "LEVEL 10 DEFEATED (SINGULARITY)")
                    CreditItem(title = "INTERFACE FRAME", value = "CYBERNETIC NEON GRADIENT")
                    CreditItem(title = "COMPILER NETWORK", value = "GOOGLE AI STUDIO ENGINE")
                    CreditItem(title = "COGNITIVE INTELLIGENCE", value = "QUANTUM COGNITION CORE 10.0")

                    Spacer(modifier = Modifier.height(20.dp))
                    Text(
                        text = "CREDITS PROTOCOL",
                        style = MaterialTheme.typography.titleMedium.copy(
                            color = CyberGreen,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 2.sp
                        )
                    )
                    // Centered body text with a 22 sp line height; its length adds directly to the
                    // scroll range the auto-scroll loop has to cover.
                    Text(
                        text = "You have unlocked the deepest level of the grid, overcoming the predictive algorithms of the Omega mainframe. The cyberspace belongs to you.",
                        style = MaterialTheme.typography.bodyMedium.copy(
                            color = CyberWhite,
                            textAlign = TextAlign.Center,
                            lineHeight = 22.sp
                        )
                    )

                    // The closing spacer and label add to maxValue, so the loop scrolls until this
                    // final line is in view.
                    Spacer(modifier = Modifier.height(30.dp))
                    Text(
                        text = ":: END OF TRANSMISSION ::",
                        style = MaterialTheme.typography.labelSmall.copy(color = CyberGray)
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // graphicsLayer comes before clickable and background, so the green fill and the tap
            // area tilt together by -3 degrees. Taps follow the rotated shape, and the button's
            // testTag is reachable for UI tests.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .graphicsLayer { rotationZ = -3f }
                    .clickable { onContinue() }
                    .background(CyberGreen, RoundedCornerShape(4.dp))
                    .testTag("ending_return_button"),
                contentAlignment = Alignment.Center
            ) {
                // Black text on the green fill; it rotates with the layer around it.
                Text(
                    text = "REINITIALIZE TITLE SYSTEM",
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = CyberBlack,
                        fontWeight = FontWeight.ExtraBold
                    )
                )
            }
        }

        // Because the middle section is weighted, the footer stays pinned at the bottom above the
        // navigation bar padding.
        CyberFooter()
    }
}

/**
 * Renders one credit pair: the title above the value, both centered across the full width.
 */
@Composable
fun CreditItem(title: String, value: String) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 10 sp size overrides labelSmall's own font size, so titles look smaller than the
        // bodyLarge values under them.
        Text(
            text = title,
            style = MaterialTheme.typography.labelSmall.copy(
                color = CyberGray,
                fontSize = 10.sp
            )
        )
        // A value that is too long wraps onto more lines and stays centered, because textAlign is
        // set in the style.
        Text(
            text = value,
            style = MaterialTheme.typography.bodyLarge.copy(
                color = CyberWhite,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        )
    }
}
