/*
 * Enemy record whose position and hp change in place while other fields stay fixed.
 */
package com.example.ui.screens

data class ShooterEnemy(
    val id: Int,
    var x: Float,
    var y: Float,
    val type: Int,
    var hp: Int,
    val radius: Float,
    val speed: Float
)
