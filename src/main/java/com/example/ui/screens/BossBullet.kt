package com.example.ui.screens

// Supporting Data Classes
data class BossBullet(var x: Float, var y: Float, val vx: Float, val vy: Float)
