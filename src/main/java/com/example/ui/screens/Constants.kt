/*
 * Holds one shared string constant naming the blackjack game.
 */
package com.example.ui.screens

object Constants {
    const val GAME_BLACKJACK = "BLACKJACK"
}
