/*
 * An enemy bullet with a mutable position and a fixed velocity; isHeavy defaults to false.
 */
package com.example.ui.screens

data class EnemyBullet(
    var x: Float,
    var y: Float,
    val vx: Float,
    val vy: Float,
    val isHeavy: Boolean = false
)
