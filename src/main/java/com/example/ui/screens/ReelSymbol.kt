/*
 * Describes one reel symbol; spinReels multiplies the bet by weight on three matches.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

data class ReelSymbol(val icon: String, val name: String, val weight: Int, val color: Color)
