/*
 * Room row for one horse, keyed by an id the caller supplies.
 */
package com.example.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The history is kept as one comma-separated string, defaulting to 1,3,5,2,4.
 */
@Entity(tableName = "cyber_horse_stats")
data class CyberHorseEntity(
    @PrimaryKey val id: Int,
    val name: String,
    val speed: Int,
    val stamina: Int,
    val wins: Int = 0,
    val starts: Int = 0,
    val historyString: String = "1,3,5,2,4"
)
