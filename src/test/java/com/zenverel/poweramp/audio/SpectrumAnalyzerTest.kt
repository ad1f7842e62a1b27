package com.zenverel.poweramp.audio

import com.zenverel.poweramp.dsp.EqSix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import kotlin.math.abs
import kotlin.random.Random

class SpectrumAnalyzerTest {
    @Test fun theCurveReadsACutInNoiseAtItsBandAndFlatElsewhere() {
        val sa = SpectrumAnalyzer()
        assertNull(sa.curve())
        val eq = EqSix(48000)
        eq.applyEffect(doubleArrayOf(0.0, 0.0, 0.0, 0.0, -6.0, 0.0))
        val rnd = Random(7)
        val x = DoubleArray(8192 * 40) { rnd.nextDouble(-0.5, 0.5) }
        eq.process(0, x)
        for (f in 0 until 40) sa.addFrame(x, f * 8192)
        val db = sa.curve()!!
        fun at(hz: Double) = db[sa.centers.indices.minByOrNull { abs(sa.centers[it] - hz) }!!]
        assertEquals(-6.0, at(4000.0), 1.0)
        for (hz in doubleArrayOf(150.0, 300.0, 1000.0)) assertEquals("at $hz Hz", 0.0, at(hz), 1.0)
        sa.reset()
        assertNull(sa.curve())
    }
}
