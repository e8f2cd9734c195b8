/*
 * A spark with a mutable position and duration; maxDuration defaults to 10.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

data class FighterSpark(
    var x: Float,
    var y: Float,
    val vx: Float,
    val vy: Float,
    val color: Color,
    var duration: Int,
    val maxDuration: Int = 10
)
