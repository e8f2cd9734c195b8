/*
 * Sets the paddle flag while one pointer is held and clears it when the press ends.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.rightPaddleGesture(
    rightPaddleActive: MutableState<Boolean>
) {
    awaitFirstDown(requireUnconsumed = false)
    rightPaddleActive.value = true
    // The result is ignored, so a lift and a cancellation both end the press.
    waitForUpOrCancellation()
    rightPaddleActive.value = false
}
