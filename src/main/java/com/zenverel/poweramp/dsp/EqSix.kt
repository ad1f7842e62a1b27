/*
 * Filters an audio buffer in place through two banks of six peaking biquads, keeping separate
 * sample history for channel 0 and channel 1. The fixed bank is designed from the baseline plus
 * the effect gains at fixed bin centres, and the user bank from the editable Band list. Each
 * setter clamps its input, redesigns the affected coefficients, then refreshes the cached maximum
 * boost by sampling responseDb from 20 Hz to 18 kHz. The analytic curve methods evaluate the same
 * peaking formula without touching filter state.
 */
package com.zenverel.poweramp.dsp

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sin

/**
 * 6-band parametric EQ built from RBJ peaking biquads with per-channel
 * (left/right) filter state. A fixed stage (calibration baseline plus effects
 * curve at fixed bin centers) is cascaded ahead of the user stage (UI sliders,
 * −2…+1 dB); [process] runs both in-place on the buffer without allocating.
 */
class EqSix(private val sampleRate: Int) {

    /**
     * Writing freq or gainDb directly skips updateUserCoeff, so processing keeps the old filter
     * until a setter runs for that index. The setters never change q, so it stays 1.1 unless a
     * caller writes it.
     */
    data class Band(var freq: Double, var gainDb: Double, var q: Double = 1.1)

    // Biquad coefficients (Direct Form I), normalized by a0.
    private inner class Cascade {
        /**
         * b0 = 1 with every other coefficient 0 is the identity pattern that runStage skips, so a
         * new cascade passes audio unchanged.
         */
        val b0 = DoubleArray(BAND_COUNT) { 1.0 }
        val b1 = DoubleArray(BAND_COUNT)
        val b2 = DoubleArray(BAND_COUNT)
        val a1 = DoubleArray(BAND_COUNT)
        val a2 = DoubleArray(BAND_COUNT)
        // per-channel [left, right] per-band state: x[n-1], x[n-2], y[n-1], y[n-2]
        val x1 = Array(2) { DoubleArray(BAND_COUNT) }
        val x2 = Array(2) { DoubleArray(BAND_COUNT) }
        val y1 = Array(2) { DoubleArray(BAND_COUNT) }
        val y2 = Array(2) { DoubleArray(BAND_COUNT) }
    }
    private val userStage = Cascade()   // UI parametric sliders
    private val fixStage = Cascade()     // auto EQ (baseline + effect composite)

    /** User-adjustable parametric bands. */
    val bands: List<Band> = List(BAND_COUNT) { Band(defaultFreq(it), DEFAULT_GAIN) }

    /**
     * The ceiling is 500 Hz below Nyquist. At 44100 Hz that is 21550, so F_MAX (20000) wins. At
     * 16000 Hz it is 7500, so the 12000 Hz default becomes 7500.
     */
    private fun defaultFreq(i: Int) =
        DEFAULT_FREQS[i].coerceIn(F_MIN, minOf(F_MAX, sampleRate / 2.0 - 500))

    // Calibration baseline gain (dB) per fixed bin. Flat by default.
    private val baseDb = DoubleArray(BAND_COUNT)

    // Effects curve gains (dB) at the fixed bin centers, composed into the fixed
    // stage ahead of the user EQ. Flat by default.
    private val effectDb = DoubleArray(BAND_COUNT)
    @Volatile var effectActive = false
        private set

    @Volatile var calibrated = false
        private set

    /** Output makeup gain in dB, clamped to ±12 dB; reset together with the bands. */
    @Volatile var makeupDb: Double = 0.0
        private set

    /**
     * Converts dB to an amplitude ratio: +6 dB gives about 1.995 and −12 dB about 0.251. process
     * does not apply it.
     */
    fun makeupLinear(): Double = 10.0.pow(makeupDb / 20.0)

    /**
     * Property initializers run in textual order, so bands, baseDb and effectDb already exist
     * here. recomputeMaxBoost is not called because maxBoost's initializer, further down, would
     * later reset it to 0.0.
     */
    init {
        for (i in 0 until BAND_COUNT) { updateUserCoeff(i); updateFixCoeff(i) }
    }

    /**
     * Frequencies outside the range are clamped, not rejected: 5 Hz becomes 20 Hz.
     */
    fun setBandFreq(index: Int, freq: Double) {
        bands[index].freq = freq.coerceIn(F_MIN, minOf(F_MAX, sampleRate / 2.0 - 500))
        updateUserCoeff(index)
        recomputeMaxBoost()
    }

    /**
     * Gain is held to −2…+1 dB, so a request for +3 stores +1.
     */
    fun setBandGain(index: Int, db: Double) {
        bands[index].gainDb = db.coerceIn(GAIN_MIN, GAIN_MAX)
        updateUserCoeff(index)
        recomputeMaxBoost()
    }

    /**
     * Each nudge starts from the already clamped gain, so repeated nudges stop at a limit instead
     * of building up past it.
     */
    fun nudgeBandGain(index: Int, deltaDb: Double) = setBandGain(index, bands[index].gainDb + deltaDb)

    /**
     * Only freq, gain and makeup are reset. q, the baseline, the effect and the filter history
     * keep their values.
     */
    fun resetBands() {
        for (i in 0 until BAND_COUNT) {
            bands[i].freq = defaultFreq(i)
            bands[i].gainDb = DEFAULT_GAIN
            updateUserCoeff(i)
        }
        makeupDb = 0.0
        recomputeMaxBoost()
    }

    /** Export the 6 user bands as "f,g;f,g;...". */
    fun export(): String = bands.joinToString(";") { "%.2f,%.2f".format(java.util.Locale.US, it.freq, it.gainDb) }

    /** Import band settings from "f,g;f,g;..." (exactly 6 tokens). */
    fun import_(text: String): Boolean = runCatching {
        // runCatching turns any split, index or number-format failure into a false return.
        val parts = text.split(";")
        require(parts.size == BAND_COUNT)
        parts.forEachIndexed { i, tok ->
            val fields = tok.split(",")
            // Fields after the second are ignored. A token with fewer than two fields throws, and
            // the call returns false.
            val f = fields[0].toDouble()
            val g = fields[1].toDouble()
            // Out-of-range values still import, clamped exactly as in setBandFreq and setBandGain.
            bands[i].freq = f.coerceIn(F_MIN, minOf(F_MAX, sampleRate / 2.0 - 500))
            bands[i].gainDb = g.coerceIn(GAIN_MIN, GAIN_MAX)
            updateUserCoeff(i)
        }
        recomputeMaxBoost()
        true
    }.getOrElse { false }

    fun baselineGain(i: Int) = baseDb[i]

    /** Calibration baseline response in dB at a frequency. */
    fun baselineDbAt(freqHz: Double): Double {
        var db = 0.0
        for (i in 0 until BAND_COUNT) {
            // Each non-zero bin adds a Q 1.1 peak at its fixed centre, held below Nyquist as the
            // filter's is. Zero bins would only add exactly 0 dB.
            if (baseDb[i] == 0.0) continue
            db += peakDb(DEFAULT_FREQS[i].coerceIn(F_MIN, sampleRate / 2.0 - 500), baseDb[i], 1.1, freqHz)
        }
        return db
    }

    // ---- Calibration baseline --------------------------------------------------
    fun setBaseline(gains: DoubleArray) {
        // Missing entries count as 0, and each gain is clamped to ±0.1 dB, so 0.5 stores 0.1.
        // calibrated becomes true only if some bin exceeds half a step (0.05 dB).
        var any = false
        for (i in 0 until BAND_COUNT) {
            val g = gains.getOrElse(i) { 0.0 }.coerceIn(-CAL_LIMIT_DB, CAL_LIMIT_DB)
            baseDb[i] = g
            if (abs(g) > CAL_STEP_DB * 0.5) any = true
            updateFixCoeff(i)
        }
        calibrated = any
        recomputeMaxBoost()
    }
    fun clearBaseline() = setBaseline(DoubleArray(BAND_COUNT))

    /** Nudge one baseline bin by [deltaDb], snapped to the calibration step. */
    fun nudgeBaselineGain(index: Int, deltaDb: Double) {
        val g = (baseDb[index] + deltaDb).coerceIn(-CAL_LIMIT_DB, CAL_LIMIT_DB)
        // Because the limit equals the step, a bin can only be −0.1, 0 or +0.1. For example, 0 +
        // 0.04 rounds to 0, while 0.1 + 0.04 clamps back to 0.1.
        baseDb[index] = Math.rint(g / CAL_STEP_DB) * CAL_STEP_DB
        calibrated = baseDb.any { abs(it) > CAL_STEP_DB * 0.5 }
        updateFixCoeff(index)
        recomputeMaxBoost()
    }

    /** Export the fixed-bin calibration as "f,g;f,g;..." (6 bins), matching the band format. */
    fun exportBaseline(): String =
        (0 until BAND_COUNT).joinToString(";") { "%.2f,%.2f".format(java.util.Locale.US, DEFAULT_FREQS[it], baseDb[it]) }

    /**
     * Only the second field of each token is read; the frequency field is ignored. The gains then
     * go through setBaseline's clamping.
     */
    fun importBaseline(text: String): Boolean = runCatching {
        val parts = text.split(";")
        require(parts.size == BAND_COUNT)
        val g = DoubleArray(BAND_COUNT) { i -> parts[i].split(",")[1].toDouble() }
        setBaseline(g)
        true
    }.getOrElse { false }

    // ---- Effects curve (gain in dB) --------------------------------------------
    fun applyEffect(gains: DoubleArray) {
        // Missing entries become 0, and each gain is held to −12…+1 dB.
        for (i in 0 until BAND_COUNT) effectDb[i] = gains.getOrElse(i) { 0.0 }.coerceIn(-12.0, 1.0)
        // The flag is set even if every gain is zero.
        effectActive = true
        for (i in 0 until BAND_COUNT) updateFixCoeff(i)
        recomputeMaxBoost()
    }
    fun clearEffect() {
        for (i in 0 until BAND_COUNT) effectDb[i] = 0.0
        effectActive = false
        for (i in 0 until BAND_COUNT) updateFixCoeff(i)
        recomputeMaxBoost()
    }
    fun effectGain(i: Int) = effectDb[i]

    /**
     * maxBoost is not recomputed because the makeup gain is not part of responseDb.
     */
    fun setMakeup(db: Double) { makeupDb = db.coerceIn(-12.0, 12.0) }

    /** Highest net boost (dB, >= 0) of the composed curve, sampled from 20 Hz to
     *  18 kHz. Cached and recomputed only when a gain or frequency changes. */
    @Volatile private var maxBoost = 0.0

    /**
     * MASTER_DB is 0, so this returns 1.0.
     */
    fun masterLinear(): Double = 10.0.pow(MASTER_DB / 20.0)

    /** Composite (fixed + user) max boost, ≥ 0 dB. */
    fun maxBoostDb(): Double = maxBoost

    /** Sample the composite across the audible band and keep the most positive dB. */
    private fun recomputeMaxBoost() {
        // Starting at 0 means a curve that only cuts reports 0. The 5% geometric steps take about
        // 140 samples between 20 Hz and 18 kHz.
        var mx = 0.0
        var f = 20.0
        while (f <= 18000.0) {
            val v = responseDb(f)
            if (v > mx) mx = v
            f *= 1.05
        }
        maxBoost = if (mx > 0.0) mx else 0.0
    }

    private fun updateUserCoeff(i: Int) = design(userStage, i, bands[i].freq, bands[i].gainDb, bands[i].q)

    // Fixed stage: baseline plus effects gain at each bin center.
    private fun updateFixCoeff(i: Int) {
        // Baseline and effect gains add. For example, a 0.1 baseline with a −3 effect gives a −2.9
        // dB bin.
        val g = baseDb[i] + effectDb[i]
        val f = DEFAULT_FREQS[i].coerceIn(F_MIN, sampleRate / 2.0 - 500)
        design(fixStage, i, f, g, 1.1)
    }

    /** RBJ peaking biquad into stage [st] band [i]. gainDb==0 → pass-through. */
    private fun design(st: Cascade, i: Int, freq: Double, gainDb: Double, q: Double) {
        // The test is exact, so any non-zero gain, however small, gets a full filter. Zero gain
        // writes exact constants, which lets runStage's equality check skip the band.
        if (gainDb == 0.0) {
            st.b0[i] = 1.0; st.b1[i] = 0.0; st.b2[i] = 0.0; st.a1[i] = 0.0; st.a2[i] = 0.0
            return
        }
        // A is the square root of the linear peak gain: +1 dB gives A ≈ 1.0593. Boost and cut
        // mirror each other because the numerator uses alpha·A and the denominator alpha/A.
        val a = 10.0.pow(gainDb / 40.0)
        val w0 = 2.0 * PI * freq / sampleRate
        val alpha = sin(w0) / (2.0 * q)

        val b0 = 1.0 + alpha * a
        val b1 = -2.0 * cos(w0)
        val b2 = 1.0 - alpha * a
        val a0 = 1.0 + alpha / a
        val a1 = -2.0 * cos(w0)
        val a2 = 1.0 - alpha / a

        // Dividing by a0 leaves an implicit 1 on y[n], which the difference equation in runStage
        // assumes.
        st.b0[i] = b0 / a0; st.b1[i] = b1 / a0; st.b2[i] = b2 / a0
        st.a1[i] = a1 / a0; st.a2[i] = a2 / a0
    }

    /**
     * Render-time cascade: fixed stage then user stage, each an independent biquad
     * bank with its own state. Bands with identity coefficients are skipped, so the
     * untouched path costs almost nothing.
     */
    fun process(ch: Int, x: DoubleArray) {
        // The fixed bank runs first and the user bank filters its output. Both update their
        // history on every call.
        runStage(fixStage, ch, x)   // baseline + effect → then user
        runStage(userStage, ch, x)
    }

    private fun runStage(st: Cascade, ch: Int, x: DoubleArray) {
        for (i in 0 until BAND_COUNT) {
            if (st.b0[i] == 1.0 && st.b1[i] == 0.0 && st.b2[i] == 0.0 && st.a1[i] == 0.0 && st.a2[i] == 0.0) continue
            val b0 = st.b0[i]; val b1 = st.b1[i]; val b2 = st.b2[i]; val a1 = st.a1[i]; val a2 = st.a2[i]
            // These are references into the cascade, so history carries over between calls and
            // consecutive buffers join without a click. Each band filters the whole buffer before
            // the next band starts.
            val x1 = st.x1[ch]; val x2 = st.x2[ch]; val y1s = st.y1[ch]; val y2s = st.y2[ch]
            for (n in x.indices) {
                val xn = x[n]
                // Direct Form I: y = b0·x[n] + b1·x[n−1] + b2·x[n−2] − a1·y[n−1] − a2·y[n−2].
                val y = b0 * xn + b1 * x1[i] + b2 * x2[i] - a1 * y1s[i] - a2 * y2s[i]
                x2[i] = x1[i]; x1[i] = xn
                y2s[i] = y1s[i]; y1s[i] = y
                x[n] = y
            }
        }
    }

    /** Peaking-biquad magnitude response in dB at [freqHz] for one band center/gain/Q. */
    private fun peakDb(center: Double, gainDb: Double, q: Double, freqHz: Double): Double {
        val a = 10.0.pow(gainDb / 40.0)
        val w0 = 2.0 * PI * center / sampleRate
        val alpha = sin(w0) / (2.0 * q)
        val b0 = 1.0 + alpha * a;        val b1 = -2.0 * cos(w0); val b2 = 1.0 - alpha * a
        val a0 = 1.0 + alpha / a;        val a1 = -2.0 * cos(w0); val a2 = 1.0 - alpha / a
        val w = 2.0 * PI * freqHz / sampleRate
        // These evaluate z⁻¹ = e^{−jw} and z⁻² at the probe frequency. The response is numerator
        // over denominator, and the magnitude ratio gives the dB value.
        val cw1 = cos(-w); val sw1 = sin(-w); val cw2 = cos(-2.0 * w); val sw2 = sin(-2.0 * w)
        val nRe = b0 / a0 + b1 / a0 * cw1 + b2 / a0 * cw2
        val nIm = b1 / a0 * sw1 + b2 / a0 * sw2
        val dRe = 1.0 + a1 / a0 * cw1 + a2 / a0 * cw2
        val dIm = a1 / a0 * sw1 + a2 / a0 * sw2
        val numMag = kotlin.math.sqrt(nRe * nRe + nIm * nIm)
        val dMag = kotlin.math.sqrt(dRe * dRe + dIm * dIm)
        // A near-zero denominator returns 0 dB rather than dividing by it.
        return if (dMag > 1e-12) 20.0 * log10(numMag / dMag) else 0.0
    }

    /** Composed output curve at [freqHz]: baseline plus effects gains, as the
     *  fixed stage applies them, plus the user band responses. */
    fun responseDb(freqHz: Double): Double {
        var db = 0.0
        for (i in 0 until BAND_COUNT) {
            // The same sum updateFixCoeff designs: a −3 effect over a 0.1 base gives −2.9. With the
            // effect inactive only the base counts, because clearEffect zeroes effectDb.
            val fg = effectDb[i] + baseDb[i]
            if (fg != 0.0) db += peakDb(DEFAULT_FREQS[i].coerceIn(F_MIN, sampleRate / 2.0 - 500), fg, 1.1, freqHz)
            val b = bands[i]
            if (b.gainDb != 0.0) db += peakDb(b.freq, b.gainDb, b.q, freqHz)
        }
        return db
    }

    /** Display curve at [freqHz]: calibration baseline plus the user bands. */
    fun displayDb(freqHz: Double): Double {
        // Shows the baseline plus the user bands. The effect curve is never included.
        var db = 0.0
        for (i in 0 until BAND_COUNT) {
            if (baseDb[i] != 0.0) {
                db += peakDb(DEFAULT_FREQS[i].coerceIn(F_MIN, sampleRate / 2.0 - 500), baseDb[i], 1.1, freqHz)
            }
            val b = bands[i]
            if (b.gainDb != 0.0) db += peakDb(b.freq, b.gainDb, b.q, freqHz)
        }
        return db
    }

    /** Shaded/line curve = the user's parametric boost/cut only (not auto-fix baseline). */
    fun curveDb(freqHz: Double): Double {
        // Bands at exactly 0 dB are skipped, so a flat EQ returns 0 for every frequency.
        var db = 0.0
        for (i in 0 until BAND_COUNT) {
            val b = bands[i]
            if (b.gainDb != 0.0) db += peakDb(b.freq, b.gainDb, b.q, freqHz)
        }
        return db
    }

    /**
     * Only history is cleared, not coefficients, so the next buffer filters as if preceded by
     * silence.
     */
    fun resetState() {
        for (st in listOf(fixStage, userStage)) for (ch in 0 until 2) {
            st.x1[ch].fill(0.0); st.x2[ch].fill(0.0); st.y1[ch].fill(0.0); st.y2[ch].fill(0.0)
        }
    }

    companion object {
        const val BAND_COUNT = 6
        const val F_MIN = 20.0
        const val F_MAX = 20000.0       // audible extreme; per-band ceiling below Nyquist is enforced at runtime
        const val GAIN_MIN = -2.0
        const val GAIN_MAX = 1.0
        const val DEFAULT_GAIN = 0.0
        const val MASTER_DB = 0.0
        const val DISPLAY_MIN = -2.0
        const val DISPLAY_MAX = 1.0
        // Fixed bin center frequencies (Hz).
        val DEFAULT_FREQS = doubleArrayOf(60.0, 150.0, 400.0, 1200.0, 4000.0, 12000.0)
        /**
         * With the limit equal to the step, a calibration bin can hold at most one step either
         * way.
         */
        const val CAL_LIMIT_DB = 0.1
        const val CAL_STEP_DB = 0.1
    }
}
