package com.zenverel.poweramp.audio

import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class CaptureEngineTest {
    @After fun stop() { AudioCore.engine.stop(); AudioCore.levelListener = null; AudioCore.eq.resetBands() }

    @Test fun aToneComesOutThroughTheEqAndLimiterAndItsPeakIsReported() {
        var phase = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size / 2) {
                    val s = (0.9 * 32767 * sin(2 * PI * 1000 * phase++ / 44100)).toInt().toShort()
                    a[off + 2 * i] = s; a[off + 2 * i + 1] = s
                }
                return size
            }
        })
        val out = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> synchronized(out) { out.write(bytes) } }
        var level = 0.0
        AudioCore.levelListener = { level = it }
        AudioCore.eq.setBandGain(2, -2.0)
        assertTrue(AudioCore.engine.start())
        val until = System.currentTimeMillis() + 10_000
        while (synchronized(out) { out.size() } < 4096 * 8 && System.currentTimeMillis() < until) Thread.sleep(10)
        AudioCore.engine.stop()
        val b = synchronized(out) { out.toByteArray() }
        assertTrue(b.size >= 4096 * 8)
        // Peak of the last block, as the engine wrote it.
        var peak = 0
        for (i in b.size - 4096 until b.size step 2) peak = maxOf(peak, abs((b[i].toInt() and 0xFF) or (b[i + 1].toInt() shl 8)))
        assertTrue("the limiter holds a 0.9 tone near -9 dB: $peak", peak in 3000 until 16384)
        assertEquals(peak / 32767.0, level, 0.01)
    }

    @Test fun theBootBroadcastStartsFxService() {
        val app = RuntimeEnvironment.getApplication()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(FxService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }
}
