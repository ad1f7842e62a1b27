/*
 * Compresses stereo audio sample by sample: an envelope tracks the louder channel with attack and
 * release smoothing, gain above threshold is reduced by ratio, then makeup gain and a tanh soft
 * clip above ceiling are applied. envelope carries over between process calls until resetState
 * clears it; when disabled, only the soft clip runs.
 */
package com.zenverel.poweramp.dsp

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.pow

/**
 * 峰值限幅器：包络跟随（攻击/释放）+ 软拐点。
 * 超过 ceiling 的部分以 tanh 软削波压缩，峰值不超过 0.997。
 */
class Limiter(private val sampleRate: Int) {

    private var envelope = 0.0

    var enabled: Boolean = true
    var thresholdDb = -12.0
    var ratio = 4.0
    var attackMs = 2.0
    var releaseMs = 150.0
    var ceiling = 0.94     // 峰值上限（线性）
    var makeupDb = 0.0     // 限幅后补偿增益

    /**
     * At 48000 Hz and 2 ms the time constant is 96 samples, giving a coefficient of exp(-1/96) ≈
     * 0.9897, so each sample moves the envelope about 1% toward the input.
     */
    private fun attackCoef() = exp(-1.0 / (sampleRate * attackMs / 1000.0))
    private fun releaseCoef() = exp(-1.0 / (sampleRate * releaseMs / 1000.0))

    private fun softClip(x: Double): Double {
        val c = ceiling
        val ax = abs(x)
        if (ax <= c) return x
        val s = if (x < 0) -1.0 else 1.0
        // c 以内线性透传；超出 c 的部分用 tanh 平滑压到 c..c+(1-c)·0.92
        val over = (ax - c) / (1.0 - c)
        val mapped = c + (1.0 - c) * 0.92 * kotlin.math.tanh(over)
        return s * kotlin.math.min(mapped, 0.997)
    }

    /**
     * 处理一帧（左/右声道等长数组，原地修改）。
     * @return 该帧最终峰值（归一化）
     */
    fun process(left: DoubleArray, right: DoubleArray): Double {
        if (!enabled) {
            var peak = 0.0
            for (i in left.indices) {
                left[i] = softClip(left[i])
                right[i] = softClip(right[i])
                val a = max(abs(left[i]), abs(right[i]))
                if (a > peak) peak = a
            }
            return peak
        }

        val threshold = 10.0.pow(thresholdDb / 20.0)
        val makeup = 10.0.pow(makeupDb / 20.0)
        // With ratio 4 (slope 0.75), threshold -12 dB and an envelope at 0 dB, gain = 0.251^0.75 ≈
        // 0.355, which is -9 dB.
        val slope = 1.0 - 1.0 / ratio
        val atk = attackCoef()
        val rel = releaseCoef()

        var peak = 0.0
        for (i in left.indices) {
            val l = left[i]
            val r = right[i]
            // One envelope taken from both channels gives them the same gain.
            val x = max(abs(l), abs(r))
            envelope = if (x > envelope) envelope + (1 - atk) * (x - envelope)
            else envelope + (1 - rel) * (x - envelope)

            val gain = if (envelope > threshold && envelope > 1e-6) {
                (threshold / envelope).pow(slope)
            } else 1.0

            val g = gain * makeup
            val nl = softClip(l * g)
            val nr = softClip(r * g)
            left[i] = nl
            right[i] = nr

            val a = max(abs(nl), abs(nr))
            if (a > peak) peak = a
        }
        return peak
    }

    fun resetState() {
        envelope = 0.0
    }
}
