/*
 * Holds mutable hit points and an obstacle flag, which defaults to false.
 */
package com.example.ui.screens

data class ReversiBlock(
    val r: Int,
    val c: Int,
    var hp: Int,
    val isObstacle: Boolean = false
)
