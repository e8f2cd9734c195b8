package com.example.ui.screens

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

suspend fun AwaitPointerEventScope.plungerGesture(
    onReleasePlunger: () -> Unit,
    isPlungerCharging: MutableState<Boolean>,
    systemLog: MutableState<String>
) {
    awaitFirstDown(requireUnconsumed = false)
    isPlungerCharging.value = true
    systemLog.logEvent("PLUNGER CHARGING STATE ACTIVE...")
    // Returns null on cancellation; only a lift releases the plunger.
    val lifted = waitForUpOrCancellation() != null
    // Skips the release if the press was cancelled or the flag was cleared while waiting.
    if (lifted && isPlungerCharging.value) {
        onReleasePlunger()
    }
    isPlungerCharging.value = false
}
