package com.zenverel.poweramp.audio

import android.media.audiofx.AudioEffect
import android.media.audiofx.Equalizer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioEffect
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class GlobalEqTest {
    @After fun release() { GlobalEq.release(); AudioCore.eq.resetBands(); AudioCore.eq.setMakeup(0.0) }

    @Test fun aFewDecibelsLandAtThatManyHundredMillibels() {
        ShadowAudioEffect.addEffect(AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_EQUALIZER.toString(),
            UUID.randomUUID().toString(), AudioEffect.EFFECT_INSERT, "eq", "test"))
        assertTrue(GlobalEq.tryAttach())
        // The shadow reports a 0..0 level range; give it the common -15..15 dB one.
        GlobalEq::class.java.getDeclaredField("levelRange").apply { isAccessible = true }.set(GlobalEq, shortArrayOf(-1500, 1500))
        AudioCore.eq.setMakeup(-3.0)
        GlobalEq.apply(AudioCore.eq)
        val eq = GlobalEq::class.java.getDeclaredField("eq").apply { isAccessible = true }.get(GlobalEq) as Equalizer
        for (i in 0 until eq.numberOfBands) assertEquals(-300.0, eq.getBandLevel(i.toShort()).toDouble(), 1.0)
    }
}
