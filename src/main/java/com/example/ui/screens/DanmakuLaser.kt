/*
 * Holds a laser shot with a mutable position and a fixed velocity.
 */
package com.example.ui.screens

data class DanmakuLaser(
    var x: Float,
    var y: Float,
    val vx: Float,
    val vy: Float
)
