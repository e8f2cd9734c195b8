package com.example.ui.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object CyberSoundManager {
    private const val SAMPLE_RATE = 22050
    private var isBgmPlaying = false
    private val scope = CoroutineScope(Dispatchers.Default)

    const val VOL_BGM = 0.05f
    const val VOL_FX = 0.06f

    fun playTone(
        frequency: Double,
        durationMs: Int,
        type: String = "sine",
        volume: Float = VOL_FX
    ) {
        // No sound output
    }

    fun playSweep(
        startFreq: Double,
        endFreq: Double,
        durationMs: Int,
        type: String = "sine",
        volume: Float = VOL_FX
    ) {
        // No sound output
    }

    fun playTap() {
        playTone(600.0, 30, "triangle", VOL_FX * 0.9f)
    }

    fun playBumperHit() {
        // Volume scales the FX level: 0.06 × 1.2 = 0.072.
        playSweep(800.0, 1200.0, 120, "triangle", VOL_FX * 1.2f)
    }

    fun playFlipped() {
        playSweep(250.0, 500.0, 60, "sine", VOL_FX)
    }

    fun playPlungerLaunch() {
        playSweep(100.0, 900.0, 220, "triangle", VOL_FX * 0.9f)
    }

    fun playGachaPull() {
        // Runs on Dispatchers.Default so the caller returns at once. Each 100 ms delay outlasts
        // the 80 ms tone, leaving a 20 ms gap between notes.
        scope.launch {
            playTone(330.0, 80, "square", VOL_FX * 0.6f)
            delay(100)
            playTone(440.0, 80, "square", VOL_FX * 0.6f)
            delay(100)
            playTone(550.0, 80, "square", VOL_FX * 0.6f)
            delay(100)
            playTone(660.0, 200, "triangle", VOL_FX * 0.8f)
        }
    }

    fun playOthelloMove() {
        playTone(480.0, 60, "sine", VOL_FX * 1.1f)
    }

    fun playWinSound() {
        // Total length is about 3 × 100 + 240 = 540 ms. The coroutine keeps the caller from
        // blocking on the delays.
        scope.launch {
            playTone(523.25, 90, "triangle", VOL_FX * 1.0f) // C5
            delay(100)
            playTone(659.25, 90, "triangle", VOL_FX * 1.0f) // E5
            delay(100)
            playTone(783.99, 90, "triangle", VOL_FX * 1.0f) // G5
            delay(100)
            playTone(1046.50, 240, "triangle", VOL_FX * 1.0f) // C6
        }
    }

    fun playGameOverSound() {
        // Each 130 ms delay follows a 120 ms tone, leaving 10 ms gaps. The whole sequence lasts
        // about 3 × 130 + 300 = 690 ms.
        scope.launch {
            playTone(392.0, 120, "triangle", VOL_FX * 1.0f) // G4
            delay(130)
            playTone(349.23, 120, "triangle", VOL_FX * 1.0f) // F4
            delay(130)
            playTone(311.13, 120, "triangle", VOL_FX * 1.0f) // Eb4
            delay(130)
            playTone(246.94, 300, "triangle", VOL_FX * 1.0f) // B3
        }
    }

    fun startBgm() {
    }

    fun stopBgm() {
    }
}
