/*
 * Waits for one press, even one already consumed, reports the press state as true and then false,
 * and calls onClick only when the pointer lifts rather than being cancelled.
 */
package com.example.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitPressableGesture(
    onPressStateChanged: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    awaitFirstDown(requireUnconsumed = false)
    onPressStateChanged(true)
    val up = waitForUpOrCancellation()
    onPressStateChanged(false)
    if (up != null) {
        onClick()
    }
}
