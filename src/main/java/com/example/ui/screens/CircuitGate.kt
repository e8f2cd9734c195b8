/*
 * A gate at x between topY and bottomY, with a mutable passed flag.
 */
package com.example.ui.screens

data class CircuitGate(val x: Float, val topY: Float, val bottomY: Float, var passed: Boolean = false)
