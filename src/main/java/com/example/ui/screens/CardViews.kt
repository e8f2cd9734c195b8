/*
 * Draws collectible cards in two places. An illustration fills whatever box it is given: face up,
 * it shows the card's emoji over a rarity-coloured radial gradient, and face down it shows a
 * dimmed diamond. A dialog frames that illustration in a 120 dp box above the card's name, rarity,
 * type, description, stats, owned count and first-unlock time. The dialog takes the count and time
 * from its caller rather than from the card.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.data.model.CyberCard
import com.example.ui.theme.CyberBlack
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberDarkBg
import com.example.ui.theme.CyberPurple
import com.example.ui.theme.CyberWhite
import com.example.ui.theme.neonBorder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Fills its parent: the card's emoji on a rarity-coloured backdrop, or a plain card back. */
@Composable
fun MonstCardIllustration(card: CyberCard, isFaceUp: Boolean) {
    // BoxWithConstraints exposes the size the parent gives, and the glyph size below is derived
    // from it.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                if (isFaceUp) Brush.radialGradient(listOf(card.rarity.color.copy(alpha = 0.6f), CyberBlack))
                else Brush.linearGradient(listOf(CyberPurple.copy(alpha = 0.5f), CyberDarkBg))
            )
            .testTag(if (isFaceUp) "card_art_${card.id}" else "card_back"),
        contentAlignment = Alignment.Center
    ) {
        // The glyph is 40% of the shorter side, converted through density. Dp.toSp divides by the
        // font scale, so in the 120 dp dialog box the glyph is 48 dp whatever the user's text size
        // setting.
        val fontSize = with(LocalDensity.current) { (minOf(maxWidth, maxHeight) * 0.4f).toSp() }
        Text(if (isFaceUp) card.emoji else "◆", fontSize = fontSize, color = if (isFaceUp) CyberWhite else CyberCyan.copy(alpha = 0.5f))
    }
}

@Composable
fun CardDetailDialog(card: CyberCard, count: Int, unlockTime: Long, onDismiss: () -> Unit) {
    val color = card.rarity.color
    // unlockTime is read as epoch milliseconds and formatted in the device's default time zone.
    // Locale.US keeps the digits and separators fixed.
    val unlocked = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(unlockTime))
    Dialog(onDismissRequest = onDismiss) {
        // A glow from neonBorder plus a 1 dp solid outline, both on the same rounded shape as the
        // surface.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .neonBorder(color, RoundedCornerShape(12.dp), 16f)
                .border(1.dp, color, RoundedCornerShape(12.dp)),
            shape = RoundedCornerShape(12.dp),
            color = CyberDarkBg
        ) {
            // testTag gives UI tests a handle on the dialog content.
            Column(
                modifier = Modifier.padding(16.dp).testTag("card_detail_dialog"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Box(modifier = Modifier.size(120.dp).clip(RoundedCornerShape(10.dp))) {
                    MonstCardIllustration(card = card, isFaceUp = true)
                }
                Text(card.name, color = CyberWhite, fontSize = 18.sp, fontWeight = FontWeight.Black)
                Text("${card.rarity.label} · ${card.type}", color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Text(card.description, color = CyberWhite.copy(alpha = 0.8f), fontSize = 12.sp)
                Text("POWER: ${card.power}", color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text("CUTE: ${card.cuteFactor}   COOL: ${card.coolFactor}", color = CyberCyan, fontSize = 12.sp)
                Text("COPIES OWNED: $count", color = CyberWhite, fontSize = 12.sp)
                Text("FIRST UNLOCKED: $unlocked", color = CyberWhite.copy(alpha = 0.6f), fontSize = 11.sp)
                // Closes through the same callback as tapping outside the dialog, so the caller
                // decides when the dialog disappears.
                TextButton(onClick = onDismiss) { Text("CLOSE", color = CyberCyan, fontWeight = FontWeight.Bold) }
            }
        }
    }
}
