/*
 * Defines built-in equalizer presets, each a display-name string resource plus gains that curve
 * pairs in order with EqSix.DEFAULT_FREQS; gainsOf copies a preset's gains back out in band order.
 */
package com.zenverel.poweramp.dsp

import com.zenverel.poweramp.R

/** 内置出厂预设（名称走资源）。 */
object Presets {

    /** @param nameRes 显示名 string 资源；bands = 6 个频点的 (freq, gainDb) */
    data class Factory(val nameRes: Int, val bands: List<BandDef>)

    data class BandDef(val freq: Double, val gainDb: Double)

    /** 把 6 个增益绑到默认频点上 */
    private fun curve(vararg g: Double): List<BandDef> =
        EqSix.DEFAULT_FREQS.mapIndexed { i, f -> BandDef(f, g[i]) }

    /**
     * Every gain here is zero or negative, so each preset only cuts; curve reads g by frequency
     * index, so each call needs one value per default frequency.
     */
    val factory: List<Factory> = listOf(
        Factory(R.string.preset_flat, curve(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)),
        Factory(R.string.preset_bass, curve(0.0, -0.3, -1.8, -2.8, -2.2, -1.2)),
        Factory(R.string.preset_bright, curve(-1.2, -1.0, -2.0, -1.4, -0.5, 0.0)),
        Factory(R.string.preset_loudness, curve(0.0, -1.0, -2.2, -1.8, -0.2, -1.0)),
        Factory(R.string.preset_clarity, curve(0.0, -0.3, -2.5, -0.5, -0.5, -0.5)),
        Factory(R.string.preset_vocal, curve(-2.5, -1.0, -1.0, 0.0, -0.5, -2.5))
    )

    /** 取预设的 6 个增益数组（按 EqSix.DEFAULT_FREQS 顺序） */
    fun gainsOf(f: Factory): DoubleArray = DoubleArray(f.bands.size) { f.bands[it].gainDb }
}
