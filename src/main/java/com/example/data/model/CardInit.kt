/*
 * Holds the name, type, emoji and description used to build a card.
 */
package com.example.data.model

data class CardInit(val name: String, val type: String, val emoji: String, val desc: String)
