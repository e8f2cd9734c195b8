package com.example.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * A spark of a pinball burst; life runs from 1 down to 0 as it fades.
 */
data class PinballParticle(
    val x: Float,
    val y: Float,
    val vx: Float,
    val vy: Float,
    val color: Color,
    val life: Float
)
