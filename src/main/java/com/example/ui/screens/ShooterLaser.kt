/*
 * Laser with mutable position and fixed velocity; vy defaults to 0 unless given.
 */
package com.example.ui.screens

data class ShooterLaser(
    var x: Float,
    var y: Float,
    val vx: Float,
    val vy: Float = 0f
)
