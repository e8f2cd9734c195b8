/*
 * Room row counting the copies held of each card, keyed by card id.
 */
package com.example.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The count starts at 1, and unlockedAt is taken when the object is built.
 */
@Entity(tableName = "owned_cards")
data class OwnedCard(
    @PrimaryKey val cardId: Int,
    val count: Int = 1,
    val unlockedAt: Long = System.currentTimeMillis()
)
