/*
 * Holds an enemy's mutable position and hp; actionTimer starts at zero.
 */
package com.example.ui.screens

data class DanmakuEnemy(
    val id: Int,
    var x: Float,
    var y: Float,
    val type: Int,
    var hp: Int,
    val maxHp: Int,
    var actionTimer: Float = 0f
)
