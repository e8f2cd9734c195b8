/*
 * Defines the app's shared palette and wraps content in a dark Material 3 theme built from it.
 * Screens also import these colours directly, as the title screen does.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colour constants given as 32-bit ARGB values.
 */
val CyberCyan = Color(0xFF00F3FF)
val CyberMagenta = Color(0xFFFF00E5)
val CyberYellow = Color(0xFFFFE600)
val CyberGreen = Color(0xFF39FF14)
val CyberPurple = Color(0xFF9D4DFF)
val CyberGray = Color(0xFF8A8FA3)
val CyberWhite = Color(0xFFF2F4FF)
val CyberBlack = Color(0xFF050505)
val CyberDarkBg = Color(0xFF0A0A12)
/**
 * In this file, the card background is used only as the theme's surface colour.
 */
val CyberCardBg = Color(0xFF131722)

/**
 * Applies MaterialTheme with a dark scheme. Colour roles not set here keep darkColorScheme
 * defaults.
 */
@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = CyberCyan,
            secondary = CyberMagenta,
            tertiary = CyberYellow,
            background = CyberDarkBg,
            surface = CyberCardBg,
            onPrimary = CyberBlack,
            onBackground = CyberWhite,
            onSurface = CyberWhite
        ),
        content = content
    )
}
