package com.zenverel.poweramp.ui

import android.view.MotionEvent
import android.view.View
import com.zenverel.poweramp.dsp.EqSix
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.math.log10

@RunWith(RobolectricTestRunner::class)
class ResponseCurveViewTest {
    private val eq = EqSix(44100)
    private var changed = 0
    private val view = ResponseCurveView(RuntimeEnvironment.getApplication()).apply {
        eq = this@ResponseCurveViewTest.eq
        setOnChanged { changed++ }
        measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        layout(0, 0, 600, 300)
    }

    /** Drags band 2 from its point straight up by 60 px (density 1: plot 6..594 x 6..286). */
    private fun dragBand2Up() {
        val f = eq.bands[2].freq
        val x = (6 + 588 * log10(f / 20.0) / 3).toFloat()
        val y = (286 - 280 * (eq.displayDb(f) - EqSix.DISPLAY_MIN) / (EqSix.DISPLAY_MAX - EqSix.DISPLAY_MIN)).toFloat()
        for ((action, dy) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to -30f, MotionEvent.ACTION_UP to -60f))
            view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y + dy, 0))
    }

    @Test fun dragOnABandPointChangesItsGain() {
        dragBand2Up()
        assertTrue(eq.bands[2].gainDb > 0.3)
        assertEquals(2, changed)
    }

    @Test fun withTheGateDisabledADragChangesNothing() {
        view.setGateEnabled(false)
        dragBand2Up()
        assertEquals(0.0, eq.bands[2].gainDb, 0.0)
        assertEquals(0, changed)
    }
}
