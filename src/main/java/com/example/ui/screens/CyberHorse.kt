/*
 * Holds a horse's stats, mood, past results, colour and odds; wins and starts default to zero.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

data class CyberHorse(
    val id: Int,
    val name: String,
    val speed: Int,
    val stamina: Int,
    val mood: String,
    val pastResults: List<Int>,
    val color: Color,
    val odds: Double,
    val wins: Int = 0,
    val starts: Int = 0,
)
