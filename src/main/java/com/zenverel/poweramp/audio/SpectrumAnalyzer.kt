/*
 * Sums the windowed FFT power of successive frames and reduces it to a 96-point, log-spaced curve
 * in dB, relative to the 800–1250 Hz region. Callers feed frames with addFrame, each reading
 * fftSize samples from offset, then call curve. reset clears the running sums between
 * measurements. The window, FFT buffers and accumulator are allocated once per instance and reused
 * for every frame. fftSize must be a power of two for the radix-2 fft.
 */
package com.zenverel.poweramp.audio

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Анализатор спектра: [POINTS] лог-равномерных точек 25 Гц…16 кГц. Каждая точка = средняя
 * энергия FFT-бинов в полосе ±1/12 окт вокруг центра, а не один FFT-бин.
 */
class SpectrumAnalyzer(
    private val sampleRate: Int = 48000,
    private val fftSize: Int = 8192,
) {
    companion object {
        const val POINTS = 96
        const val F_LOW = 25.0      // нижняя граница сетки
        const val F_HIGH = 16000.0  // верхняя граница сетки
        const val REF_LO = 800.0    // опорное окно уровня
        const val REF_HI = 1250.0
    }

    /**
     * Each step multiplies the frequency by 640^(1/95), about 1.07, so point 0 is 25 Hz and point
     * 95 is 16000 Hz.
     */
    val centers: DoubleArray = DoubleArray(POINTS) { i ->                     // лог 25…16000 по 96 точкам
        F_LOW * (F_HIGH / F_LOW).pow(i / (POINTS - 1.0))
    }
    /**
     * The edges span 1/6 octave around each center, for example 943.9 to 1059.5 Hz around 1000 Hz.
     */
    private val edgeLo = DoubleArray(POINTS) { i -> centers[i] * 2.0.pow(-1.0 / 12.0) } // ±1/12 окт
    private val edgeHi = DoubleArray(POINTS) { i -> centers[i] * 2.0.pow(1.0 / 12.0) }

    /**
     * Symmetric Hann window whose first and last samples are zero.
     */
    private val window = DoubleArray(fftSize) { i -> 0.5 - 0.5 * cos(2.0 * PI * i / (fftSize - 1)) }
    private val re = DoubleArray(fftSize)
    private val im = DoubleArray(fftSize)
    /**
     * Only bins 0 to fftSize/2-1 are kept, because a real input's spectrum is mirrored above them;
     * the Nyquist bin is dropped.
     */
    private val accum = DoubleArray(fftSize / 2)
    private var frames = 0

    fun reset() { accum.fill(0.0); frames = 0 }

    fun addFrame(buf: DoubleArray, offset: Int) {
        for (i in 0 until fftSize) { re[i] = buf[offset + i] * window[i]; im[i] = 0.0 }
        fft(re, im)
        val half = fftSize / 2
        for (b in 0 until half) accum[b] += re[b] * re[b] + im[b] * im[b]
        frames++
    }

    /** Усреднённый по кадрам спектр в дБ в [POINTS] центрах, нормированный на опорное окно 800–1250 Гц; null, если кадров нет. */
    fun curve(): DoubleArray? {
        if (frames <= 0) return null
        val binHz = sampleRate.toDouble() / fftSize
        val lastBin = fftSize / 2 - 1
        val db = DoubleArray(POINTS)
        for (p in 0 until POINTS) {
            var lo = ceil(edgeLo[p] / binHz).toInt()
            var hi = floor(edgeHi[p] / binHz).toInt()
            // Bin 0, the DC term, is never counted.
            if (lo < 1) lo = 1
            // At 25 Hz with 5.86 Hz bins, the edges give lo 5 and hi 4, so the nearest single bin,
            // 4, is used.
            if (hi < lo) { val b = (centers[p] / binHz).roundToInt().coerceIn(1, lastBin); lo = b; hi = b }
            if (hi > lastBin) hi = lastBin
            var sum = 0.0
            for (b in lo..hi) sum += accum[b]
            // Averaging over bins and frames keeps band width and frame count from changing the
            // level.
            val power = sum / ((hi - lo + 1) * frames)
            // The tiny floor avoids log10(0); an empty band reads -200 dB.
            db[p] = 10.0 * log10(1e-20 + power)
        }
        // нормировка на средний уровень в окне 800–1250 Гц
        var refSum = 0.0
        var refN = 0
        for (i in 0 until POINTS) if (centers[i] in REF_LO..REF_HI) { refSum += db[i]; refN++ }
        // With no center inside the reference window, the curve is returned unnormalised.
        if (refN == 0) return db
        val ref = refSum / refN
        for (i in db.indices) db[i] -= ref
        return db
    }

    // компактный радикс-2 Кули–Тьюки FFT на месте
    private fun fft(r: DoubleArray, m: DoubleArray) {
        val n = r.size
        var j = 0
        // Bit-reversal reordering, so the butterfly stages can run in place.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j or bit
            if (i < j) { var t = r[i]; r[i] = r[j]; r[j] = t; t = m[i]; m[i] = m[j]; m[j] = t }
        }
        var len = 2
        while (len <= n) {
            // The negative angle makes this a forward transform; the twiddle is advanced by
            // complex multiplication instead of calling cos and sin for each k.
            val ang = -2.0 * PI / len
            val wRe = cos(ang); val wIm = sin(ang)
            var i = 0
            while (i < n) {
                var curRe = 1.0; var curIm = 0.0
                val half = len / 2
                for (k in 0 until half) {
                    val p = i + k; val q = p + half
                    val vRe = r[q] * curRe - m[q] * curIm
                    val vIm = r[q] * curIm + m[q] * curRe
                    r[q] = r[p] - vRe; m[q] = m[p] - vIm
                    r[p] = r[p] + vRe; m[p] = m[p] + vIm
                    val nRe = curRe * wRe - curIm * wIm
                    curIm = curRe * wIm + curIm * wRe
                    curRe = nRe
                }
                i += len
            }
            len = len shl 1
        }
    }
}
