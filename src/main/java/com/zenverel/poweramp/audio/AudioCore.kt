/*
 * One shared audio chain: EqSix and Limiter, both built with 44100, feed a single capture engine.
 */
package com.zenverel.poweramp.audio

import com.zenverel.poweramp.dsp.EqSix
import com.zenverel.poweramp.dsp.Limiter

object AudioCore {
    val eq = EqSix(44100)
    val limiter = Limiter(44100)
    val engine = CaptureEngine(eq, limiter)
    /**
     * Volatile, so gain changes written on one thread are seen by others.
     */
    @Volatile var volumeDb = 0.0
    @Volatile var leftGainDb = 0.0
    @Volatile var rightGainDb = 0.0
    var levelListener: ((Double) -> Unit)? = null
    /**
     * The listener is looked up on each peak, so it can be replaced or cleared later.
     */
    init { engine.setOnLevel { peak -> levelListener?.invoke(peak) } }
}
