package com.example.data.model

/**
 * CardsData builds one of these per id from 1 to 256 and keys cardsMap by id.
 */
data class CyberCard(
    val id: Int,
    val name: String,
    val rarity: CardRarity,
    val type: String, // "MECH", "WAIFU", "FIGHTER", "HACKER", "BEAST", "ANDROID", "MAGIC", "IDOL"
    val emoji: String,
    val description: String,
    val power: Int,      // Battle power
    val cuteFactor: Int, // Aesthetics
    val coolFactor: Int  // Raw combat vibe
)
