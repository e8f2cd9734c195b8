/*
 * Immutable particle snapshot of position, opacity and color; updating needs a new instance.
 */
package com.example.ui.screens

import androidx.compose.ui.graphics.Color

data class RunnerParticle(
    val x: Float,
    val y: Float,
    val alpha: Float,
    val color: Color
)
