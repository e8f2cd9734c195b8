/*
 * Room row for the player's progress, which defaults to id 1.
 */
package com.example.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Fresh progress starts at level 1 with 500 coins and all match counts at zero.
 */
@Entity(tableName = "player_progress")
data class PlayerProgress(
    @PrimaryKey val id: Int = 1,
    val maxUnlockedLevel: Int = 1,
    val wins: Int = 0,
    val losses: Int = 0,
    val draws: Int = 0,
    val matchesPlayed: Int = 0,
    val coins: Int = 500
)
