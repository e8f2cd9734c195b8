/*
 * Holds a card's rank, numeric value, suit and suit colour.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

data class CyberCardValue(val rank: String, val value: Int, val suit: String, val suitColor: Color)
