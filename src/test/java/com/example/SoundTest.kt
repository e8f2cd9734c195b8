/*
 * Checks the synthesized sounds by capturing every PCM buffer written to an AudioTrack through
 * Robolectric's ShadowAudioTrack listener, noting whether each write ran on the main thread. Tone
 * tests find a write by its length in samples and measure its zero crossings and mean amplitude.
 * The music test moves the activity through its lifecycle and checks that the single background
 * loop, the one written on the main thread, plays and stops with it.
 */
package com.example

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Looper
import com.example.ui.audio.CyberSoundManager
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.Lifecycle
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private class Write(val track: AudioTrack, val data: ByteArray, val format: AudioFormat, val onMain: Boolean)
    /**
     * Thread-safe because the listener may be called from the sound threads while the test thread
     * reads.
     */
    private val writes = CopyOnWriteArrayList<Write>()

    @Before fun listen() {
        ShadowAudioTrack.addAudioDataListener { t, d, f -> writes += Write(t, d, f, Looper.myLooper() == Looper.getMainLooper()) }
    }

    @After fun reset() = TestSupport.resetDatabase()

    // Waits for a 16-bit mono write holding durationMs of samples at the track's rate; returns the samples.
    private fun samplesOf(durationMs: Int): List<Int> {
        val end = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < end) {
            writes.firstOrNull {
                it.format.encoding == AudioFormat.ENCODING_PCM_16BIT && it.format.channelCount == 1 &&
                    it.data.size == 2 * (it.track.sampleRate * durationMs / 1000)
            }?.let { w -> return w.data.indices.step(2).map { (w.data[it].toInt() and 0xff) or (w.data[it + 1].toInt() shl 8) } }
            Thread.sleep(10)
        }
        throw AssertionError("no write of $durationMs ms")
    }

    /**
     * Counts sign changes between neighbouring samples.
     */
    private fun crossings(s: List<Int>) = s.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }

    @Test fun eachWaveIsWrittenAtItsLengthAndVolume() {
        CyberSoundManager.playTone(1000.0, 40, "sine", 0.5f)
        CyberSoundManager.playTone(1000.0, 50, "triangle", 0.5f)
        CyberSoundManager.playTone(1000.0, 60, "square", 0.5f)
        // Two sign changes per cycle; mean |sample| over the peak: sine 2/pi, triangle 1/2, square 1.
        val peak = 0.5 * Short.MAX_VALUE
        for ((ms, mean) in listOf(40 to 0.637, 50 to 0.5, 60 to 1.0)) {
            val s = samplesOf(ms)
            // At 1000 Hz there are 2 crossings per ms, so 40 ms gives 80, within 2.
            assertEquals(2.0 * ms, crossings(s).toDouble(), 2.0)
            assertEquals(mean, s.map { abs(it) }.average() / peak, 0.03)
        }
    }

    @Test fun sweepRisesInPitch() {
        CyberSoundManager.playSweep(200.0, 2000.0, 200, "square", 0.5f)
        val s = samplesOf(200)
        // As the pitch rises, the second half must cross zero more than twice as often as the
        // first.
        assertTrue(crossings(s.subList(s.size / 2, s.size)) > 2 * crossings(s.subList(0, s.size / 2)))
    }

    @Test fun musicFollowsActivityWithOneLoop() {
        val scenario = rule.activityRule.scenario
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // single fails unless exactly one write ran on the main thread: the background loop.
        val bgm = writes.single { it.onMain }.track
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, bgm.playState)
        CyberSoundManager.startBgm()
        // A second start adds no new loop.
        assertEquals(1, writes.count { it.onMain })
        scenario.moveToState(Lifecycle.State.STARTED)
        // Moving back to STARTED stops the loop.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, bgm.playState)
    }
}
