/*
 * Room row recording one match: level, player color, both scores and result text.
 */
package com.example.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key, and the timestamp defaults to when the object is built.
 */
@Entity(tableName = "game_history")
data class GameHistory(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val level: Int,
    val playerColor: String,
    val playerScore: Int,
    val cpuScore: Int,
    val result: String,
    val timestamp: Long = System.currentTimeMillis()
)
