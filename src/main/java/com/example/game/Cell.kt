/*
 * Lists the three states a board square can hold: empty or either player's color.
 */
package com.example.game

enum class Cell {
    EMPTY, CYAN, MAGENTA
}
