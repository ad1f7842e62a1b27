package com.zenverel.poweramp.dsp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.sin

class DspRulesTest {
    private fun tone(freq: Double, amp: Double, n: Int = 44100) = DoubleArray(n) { amp * sin(2 * PI * freq * it / 44100) }
    private fun peakOfTail(x: DoubleArray) = x.drop(x.size / 2).maxOf { abs(it) }

    @Test fun theFilterRealisesTheCurveItDraws() {
        val eq = EqSix(44100)
        eq.setBandGain(3, -2.0)
        eq.setBandGain(0, 1.0)
        for (f in doubleArrayOf(60.0, 1200.0, 5000.0)) {
            val x = tone(f, 0.5)
            eq.resetState()
            eq.process(0, x)
            assertEquals("at $f Hz", eq.responseDb(f), 20 * log10(peakOfTail(x) / 0.5), 0.05)
        }
    }

    @Test fun importRefusesAShortCurveAndClampsOutOfRangeValues() {
        val eq = EqSix(44100)
        val before = eq.export()
        assertFalse(eq.import_("100,1;200,1;300,1;400,1;500,1"))
        assertEquals(before, eq.export())
        assertTrue(eq.import_("5,-9;200,3;300,0;400,0;500,0;600,0"))
        assertEquals(20.0, eq.bands[0].freq, 0.0)
        assertEquals(EqSix.GAIN_MIN, eq.bands[0].gainDb, 0.0)
        assertEquals(EqSix.GAIN_MAX, eq.bands[1].gainDb, 0.0)
        assertTrue(eq.importBaseline("60,0.5;150,-0.5;400,0;1200,0;4000,0;12000,0"))
        assertEquals(0.1, eq.baselineGain(0), 1e-12)
        assertEquals(-0.1, eq.baselineGain(1), 1e-12)
    }

    @Test fun theLimiterPassesQuietSoundAndOnlyClipsWhenSwitchedOff() {
        val lim = Limiter(44100)
        val quiet = tone(1000.0, 0.1)
        val q = quiet.copyOf()
        lim.process(quiet, quiet.copyOf())
        assertEquals(0.0, quiet.indices.maxOf { abs(quiet[it] - q[it]) }, 1e-12)
        // Switched off, it only soft-clips: a tone twice full scale stops just under full scale.
        lim.enabled = false
        val loud = tone(1000.0, 2.0)
        assertEquals(0.995, lim.process(loud, loud.copyOf()), 0.002)
    }
}
