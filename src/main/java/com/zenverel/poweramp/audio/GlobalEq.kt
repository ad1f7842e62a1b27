/*
 * Holds one Android Equalizer on audio session 0 and reshapes its band levels to follow an EqSix
 * curve. tryAttach must succeed first, since apply returns early while eq or levelRange is null.
 * release disables and frees the effect and clears the shared state, so a later tryAttach builds a
 * new one. Platform failures are caught, leaving the effect untouched or the object inactive
 * instead of throwing.
 */
package com.zenverel.poweramp.audio

import android.media.audiofx.Equalizer
import com.zenverel.poweramp.dsp.EqSix
import kotlin.math.max

/**
 * Системный эквалайзер — Android Equalizer на audio session 0 (глобальный, трогает весь микс).
 * Подгоняет уровни полос под кривую [EqSix] через public-API bandLevel. Best-effort.
 */
object GlobalEq {
    private var eq: Equalizer? = null
    /**
     * Band level limits in millibels, with index 0 the minimum and index 1 the maximum, captured
     * once at attach time.
     */
    private var levelRange: ShortArray? = null

    @Volatile var isActive: Boolean = false
        private set

    /** Захватывает audio session 0 и включает эквалайзер. true = рычаги включились. */
    fun tryAttach(): Boolean {
        if (isActive) return true
        var e: Equalizer? = null
        return try {
            e = Equalizer(0, 0)
            // An effect with no bands, or one that will not stay enabled, is released at once and
            // attach reports false.
            if (e.numberOfBands <= 0) { runCatching { e.release() }; return false }
            val r = e.bandLevelRange
            e.setEnabled(true)
            if (!e.getEnabled()) { runCatching { e.release() }; return false }
            // State is stored only after enabling is confirmed, so isActive set here implies eq
            // and levelRange are non-null.
            eq = e; levelRange = r; isActive = true
            true
        } catch (t: Throwable) {
            runCatching { e?.release() }
            false
        }
    }

    fun bandCount(): Int = try {
        eq?.numberOfBands?.toInt() ?: 0
    } catch (t: Throwable) { 0 }

    /**
     * Переносит кривую [curve] на реальные полосы: сдвигает её вниз так, чтобы пик не превышал 1 дБ,
     * добавляет makeup и ограничивает уровни диапазоном эквалайзера.
     */
    fun apply(curve: EqSix) {
        val q = eq ?: return
        val range = levelRange ?: return
        try {
            // getCenterFreq returns milliHertz, hence the division by 1000 before the curve is
            // evaluated in Hz.
            val n = q.numberOfBands.toInt()
            val maxLv = range[1].toInt()
            val minLv = range[0].toInt()

            // кривая → сырые дБ в центрах полос
            val raw = DoubleArray(n) { i -> curve.responseDb(q.getCenterFreq(i.toShort()) / 1000.0) }
            // срезаем только ту часть положительного пика, что выше 1 дБ
            val maxRaw = raw.maxOrNull() ?: 0.0
            // If the raw curve peaks at 3.5 dB, lift is 2.5 and the peak lands at 1 dB; a 0.4 dB
            // peak gives lift 0 and leaves the curve unchanged.
            val lift = max(0.0, maxRaw - 1.0)
            val makeup = curve.makeupDb

            for (i in 0 until n) {
                val gainDb = (raw[i] - lift) + makeup
                // Decibels become millibels, truncated toward zero: -2.37 dB gives -237, inside a
                // range of -1500..1500.
                val lvl = (gainDb * 100.0).toInt().coerceIn(minLv, maxLv)
                q.setBandLevel(i.toShort(), lvl.toShort())
            }
        } catch (t: Throwable) { /* рычаги остаются как есть */ }
    }

    fun release() {
        try {
            eq?.enabled = false
            eq?.release()
        } catch (t: Throwable) {}
        // The fields are cleared even when disabling or releasing throws.
        eq = null; levelRange = null; isActive = false
    }
}
