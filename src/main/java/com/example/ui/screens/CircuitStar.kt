/*
 * A star at a fixed x and y, with a mutable collected flag that starts false.
 */
package com.example.ui.screens

data class CircuitStar(val x: Float, val y: Float, var collected: Boolean = false)
