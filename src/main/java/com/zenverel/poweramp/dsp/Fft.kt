/*
 * Computes an in-place radix-2 FFT over separate real and imaginary arrays: transform reorders
 * elements by bit-reversed index, runs butterfly stages of doubling length, and scales by 1/n for
 * the inverse; nextPow2 yields a length that transform accepts.
 */
package com.zenverel.poweramp.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * 迭代式 Cooley-Tukey FFT。
 * 长度必须为 2 的幂；inverse=true 时做逆变换并按 1/N 归一化。
 */
object Fft {

    fun transform(re: DoubleArray, im: DoubleArray, inverse: Boolean = false) {
        val n = re.size
        // 长度不足或实部/虚部长度不一致时直接返回
        if (n <= 1 || im.size != n) return
        // n and (n - 1) clears the lowest set bit, so the result is zero only for powers of two: 8
        // passes, while 6 throws IllegalArgumentException.
        require((n and (n - 1)) == 0) { "FFT 长度必须为 2 的幂" }

        // 位反转置换
        var j = 0
        // j holds i with its bits reversed and is incremented from the top bit down; for n = 8, i
        // = 1, 2, 3 give j = 4, 2, 6.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j or bit
            // Swapping only when i < j exchanges each pair once.
            if (i < j) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }

        var len = 2
        while (len <= n) {
            val ang = 2.0 * PI / len * (if (inverse) 1.0 else -1.0)
            val wRe = cos(ang)
            val wIm = sin(ang)
            val half = len / 2
            var i = 0
            while (i < n) {
                var curRe = 1.0
                var curIm = 0.0
                // cur starts at 1 and is multiplied by w at each step, giving w^k without calling
                // cos and sin per element.
                for (k in 0 until half) {
                    val uRe = re[i + k]
                    val uIm = im[i + k]
                    val vRe = re[i + k + half] * curRe - im[i + k + half] * curIm
                    val vIm = re[i + k + half] * curIm + im[i + k + half] * curRe
                    re[i + k + half] = uRe - vRe
                    im[i + k + half] = uIm - vIm
                    re[i + k] = uRe + vRe
                    im[i + k] = uIm + vIm
                    val nRe = curRe * wRe - curIm * wIm
                    curIm = curRe * wIm + curIm * wRe
                    curRe = nRe
                }
                i += len
            }
            len = len shl 1
        }

        if (inverse) {
            val s = 1.0 / n
            for (i in 0 until n) {
                re[i] *= s
                im[i] *= s
            }
        }
    }

    /** 不小于 v 的最小 2 的幂 */
    fun nextPow2(v: Int): Int {
        var p = 1
        while (p < v) p = p shl 1
        return p
    }
}
