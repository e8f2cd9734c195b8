/*
 * Holds the paddle flag true from first touch until that pointer lifts or is cancelled.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.leftPaddleGesture(
    leftPaddleActive: MutableState<Boolean>
) {
    // Accepts a down even if another handler already consumed it.
    awaitFirstDown(requireUnconsumed = false)
    leftPaddleActive.value = true
    waitForUpOrCancellation()
    leftPaddleActive.value = false
}
