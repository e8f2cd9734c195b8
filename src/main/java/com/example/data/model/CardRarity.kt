/*
 * Defines four card rarities, each with a display label, a color and a draw rate; the rates add up
 * to 1.0, and drawSingleCard stacks them into cumulative thresholds.
 */
package com.example.data.model

import androidx.compose.ui.graphics.Color
import com.example.ui.theme.CyberCyan
import com.example.ui.theme.CyberGray
import com.example.ui.theme.CyberMagenta
import com.example.ui.theme.CyberYellow

enum class CardRarity(val label: String, val color: Color, val rate: Float) {
    COMMON("COMMON", CyberGray, 0.70f),
    RARE("RARE", CyberCyan, 0.20f),
    EPIC("EPIC", CyberMagenta, 0.08f),
    LEGENDARY("LEGENDARY", CyberYellow, 0.02f)
}
