/*
 * Waits 150 ms, then clears the flag; cancelling the wait leaves it set.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun bumper2FlashReset(
    bumper2Flash: MutableState<Boolean>
) {
    delay(150)
    bumper2Flash.value = false
}
