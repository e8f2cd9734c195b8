/*
 * Synthesises game sound effects and looping background music as 16-bit mono PCM at 22050 Hz. Each
 * effect launches a coroutine on the shared scope that builds samples, loads them into a static
 * AudioTrack, plays it and later releases it; jingles launch a coroutine that starts tones at
 * fixed intervals. The music is one looping track held in bgmTrack and guarded by isBgmPlaying
 * until stopBgm clears both.
 */
package com.example.ui.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.sin

object CyberSoundManager {
    private const val SAMPLE_RATE = 22050
    private var isBgmPlaying = false
    private var bgmTrack: AudioTrack? = null
    private val scope = CoroutineScope(Dispatchers.Default)

    const val VOL_BGM = 0.05f
    const val VOL_FX = 0.06f

    fun playTone(
        frequency: Double,
        durationMs: Int,
        type: String = "sine",
        volume: Float = VOL_FX
    ) {
        // A tone is a sweep with equal start and end frequencies.
        playSweep(frequency, frequency, durationMs, type, volume)
    }

    fun playSweep(
        startFreq: Double,
        endFreq: Double,
        durationMs: Int,
        type: String = "sine",
        volume: Float = VOL_FX
    ) {
        scope.launch {
            val pcm = samples(startFreq, endFreq, durationMs, type, volume)
            // An effect that the system cannot give a track to is skipped rather than crashing the game.
            val track = runCatching { staticTrack(pcm) }.getOrNull() ?: return@launch
            track.play()
            // Releases only after the sound's length plus a margin; e.g. a 30 ms tap is freed
            // after 130 ms.
            delay(durationMs + 100L)
            track.release()
        }
    }

    // 16-bit little-endian mono PCM; the phase advances with the frequency sliding from startFreq to endFreq.
    private fun samples(startFreq: Double, endFreq: Double, durationMs: Int, type: String, volume: Float): ByteArray {
        // E.g. 30 ms gives 22050 * 30 / 1000 = 661 samples, two bytes each.
        val n = SAMPLE_RATE * durationMs / 1000
        val out = ByteArray(n * 2)
        var phase = 0.0
        for (i in 0 until n) {
            // Phase is the position within one cycle, in [0, 1): square is +1 for the first half,
            // and triangle runs from 1 to -1 and back.
            val wave = when (type) {
                "square" -> if (phase < 0.5) 1.0 else -1.0
                "triangle" -> 4 * abs(phase - 0.5) - 1
                else -> sin(2 * Math.PI * phase)
            }
            // With VOL_FX the peak is 0.06 * 32767, about 1966.
            val v = (wave * volume * Short.MAX_VALUE).toInt()
            // Low byte first, so the order is little-endian.
            out[2 * i] = v.toByte()
            out[2 * i + 1] = (v shr 8).toByte()
            // Advances by the linearly interpolated frequency at sample i over the sample rate;
            // e.g. 600 Hz steps about 0.027 cycles per sample, and % 1.0 wraps it.
            phase = (phase + (startFreq + (endFreq - startFreq) * i / n) / SAMPLE_RATE) % 1.0
        }
        return out
    }

    private fun staticTrack(pcm: ByteArray): AudioTrack {
        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build()
            )
            .setBufferSizeInBytes(pcm.size)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()
        // Static mode needs the whole clip written before play; the buffer holds exactly pcm.size
        // bytes.
        track.write(pcm, 0, pcm.size)
        return track
    }

    fun playTap() {
        playTone(600.0, 30, "triangle", VOL_FX * 0.9f)
    }

    fun playBumperHit() {
        playSweep(800.0, 1200.0, 120, "triangle", VOL_FX * 1.2f)
    }

    fun playFlipped() {
        playSweep(250.0, 500.0, 60, "sine", VOL_FX)
    }

    fun playPlungerLaunch() {
        playSweep(100.0, 900.0, 220, "triangle", VOL_FX * 0.9f)
    }

    fun playGachaPull() {
        // Each playTone runs in its own coroutine, so the delays only space the start times 100 ms
        // apart.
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

    // A slow A-minor arpeggio, written once into a static track that loops until stopBgm.
    fun startBgm() {
        // Prevents a repeat call from building a second looping track.
        if (isBgmPlaying) return
        val notes = listOf(220.0, 261.63, 329.63, 261.63, 196.0, 246.94, 293.66, 246.94)
        // Eight 250 ms notes of 5512 samples each, joined into one 44096-frame clip.
        val pcm = notes.map { samples(it, it, 250, "triangle", VOL_BGM) }.reduce { a, b -> a + b }
        bgmTrack = staticTrack(pcm).apply {
            // Loop points count frames, so the byte count is halved for 2-byte samples; -1 loops
            // forever.
            setLoopPoints(0, pcm.size / 2, -1)
            play()
        }
        isBgmPlaying = true
    }

    fun stopBgm() {
        bgmTrack?.run { stop(); release() }
        bgmTrack = null
        isBgmPlaying = false
    }
}
