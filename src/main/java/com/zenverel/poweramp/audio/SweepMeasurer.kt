/*
 * Measures a room's frequency response by playing an exponential sine sweep through the speaker
 * while recording it with the microphone, then turns the result into per-frequency gain
 * corrections. start checks permission and spawns a worker that runs runMeasure, which builds the
 * sweep and its spectrum, opens the recorder and player, and runs record, play and live-preview
 * threads that share recData, readIdx and stopFlag. After recording, analyze deconvolves the whole
 * take into 96 normalized log-spaced band levels and compensate maps them onto the caller's
 * frequencies. Every outcome, success or failure, reaches the caller through a single
 * Callback.onResult.
 */
package com.zenverel.poweramp.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import com.zenverel.poweramp.dsp.Fft
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

class SweepMeasurer(private val context: Context) {

    /**
     * onProgress and onCurve are called from the live-preview thread and onResult from the
     * measurement worker, except for the permission failure, which is reported on the thread that
     * called start.
     */
    interface Callback {
        fun onProgress(percent: Int)

        /**
         * validCount is the number of leading bands in curveDb that hold real data; the rest
         * repeat the last valid value.
         */
        fun onCurve(curveDb: DoubleArray, validCount: Int, levelDb: Double)

        fun onResult(ok: Boolean, gains: DoubleArray?, measured: DoubleArray?, message: String)
    }

    /**
     * Shared by the record, play and preview threads; start clears it and runMeasure sets it once
     * recording ends, so stop only cuts a run short.
     */
    private val stopFlag = AtomicBoolean(false)

    fun stop() { stopFlag.set(true) }

    /**
     * Reports a missing microphone permission synchronously; otherwise the measurement runs on a
     * new thread and start returns at once.
     */
    fun start(freqs: DoubleArray, micSource: String, cb: Callback) {
        stopFlag.set(false)
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) {
            cb.onResult(false, null, null,
                "未授予麦克风权限：请在系统设置里允许本应用使用麦克风后重试")
            return
        }
        Thread { runMeasure(freqs, micSource, cb) }.start()
    }

    private fun runMeasure(freqs: DoubleArray, micSource: String, cb: Callback) {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val sr = SAMPLE_RATE

        // At 48 kHz this is 14400 lead-in, 216000 sweep and 43200 tail samples, so 273600 are
        // played and 290400 recorded, which leaves 0.35 s of extra recording after playback ends.
        val preSamples = (PRE_SEC * sr).toInt()
        val sweepSamples = (SWEEP_SEC * sr).toInt()
        val tailSamples = (TAIL_SEC * sr).toInt()
        val totalPlay = preSamples + sweepSamples + tailSamples
        val totalRec = (REC_SEC * sr).toInt()

        val recData = DoubleArray(totalRec)
        var track: AudioTrack? = null
        var record: AudioRecord? = null
        var focusGranted = false
        val focusListener = AudioManager.OnAudioFocusChangeListener { }
        try {
            @Suppress("DEPRECATION")
            focusGranted = am.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED

            // The reference sweep sits at offset preSamples, the same place it has in the playback
            // buffer, so the recording is deconvolved against a signal with the same alignment;
            // FFT_SIZE exceeds the recording length, so both are zero-padded.
            val sweep = buildSweep(sr, sweepSamples)
            val sRe = DoubleArray(FFT_SIZE); val sIm = DoubleArray(FFT_SIZE)
            System.arraycopy(sweep, 0, sRe, preSamples, sweepSamples)
            Fft.transform(sRe, sIm, false)
            // sPeak is the largest power over the bins below Nyquist and scales lambda, so
            // regularization stays relative to the sweep level.
            var sPeak = 0.0
            for (k in 0 until FFT_SIZE / 2) {
                val p = sRe[k] * sRe[k] + sIm[k] * sIm[k]
                if (p > sPeak) sPeak = p
            }
            if (sPeak <= 0.0) {
                cb.onResult(false, null, null, "扫频信号生成失败，请重试"); return
            }
            // Regularization for the deconvolution, relative to the sweep's spectral peak
            val lambda = sPeak * 0.0001

            val rec = buildRecord(micSource)
            if (rec == null) {
                cb.onResult(false, null, null, "麦克风初始化失败，请确认已允许麦克风权限后重试"); return
            }
            record = rec

            val attr = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            var stereoOut = true
            val minT = AudioTrack.getMinBufferSize(sr, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT)
            // minT is queried for stereo and reused for the mono attempt; the byte size is at
            // least 16384.
            val trackBuf = maxOf(minT * 4, 16384)
            var made: AudioTrack? = null
            // Tries stereo first and falls back to mono; each format tries the Builder first and
            // then the legacy constructor, and stereoOut records which one succeeded.
            for (st in listOf(true, false)) {
                val ch = if (st) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
                val fmt = AudioFormat.Builder().setSampleRate(sr).setChannelMask(ch)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
                var t = runCatching {
                    AudioTrack.Builder()
                        .setAudioAttributes(attr).setAudioFormat(fmt)
                        .setBufferSizeInBytes(trackBuf)
                        .setTransferMode(AudioTrack.MODE_STREAM).build()
                }.getOrNull()
                if (t == null || t.state != AudioTrack.STATE_INITIALIZED) {
                    runCatching { t?.release() }
                    t = runCatching {
                        @Suppress("DEPRECATION")
                        AudioTrack(AudioManager.STREAM_MUSIC, sr, ch,
                            AudioFormat.ENCODING_PCM_16BIT, trackBuf, AudioTrack.MODE_STREAM)
                    }.getOrNull()
                }
                if (t != null && t.state == AudioTrack.STATE_INITIALIZED) {
                    made = t; stereoOut = st; break
                }
                runCatching { t?.release() }
            }
            val trackRef = made
            if (trackRef == null) {
                cb.onResult(false, null, null,
                    "播放通道初始化失败：请确认功放已连接、手机没有静音；仍不行就断开蓝牙重连或重启手机后再试")
                return
            }
            track = trackRef
            val playPcm = buildPlaybackPcm(totalPlay, preSamples, sweepSamples, sweep, stereoOut)
            val channels = if (stereoOut) 2 else 1

            // Recording starts before playback so the silent lead-in is captured and the sweep
            // lands near offset preSamples in recData.
            rec.startRecording()
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                cb.onResult(false, null, null,
                    "麦克风启动失败（${rec.recordingState}），请检查权限后重试"); return
            }
            // A one-element array lets the reader thread publish its progress to the preview
            // thread and to the code after the join.
            val readIdx = intArrayOf(0)
            val recBuf = ShortArray(9600)
            val recThread = Thread {
                var fail = 0
                // Samples are scaled from 16-bit to [-1, 1); 400 consecutive empty or error reads
                // end the loop early.
                while (!stopFlag.get() && readIdx[0] < totalRec) {
                    val want = min(recBuf.size, totalRec - readIdx[0])
                    val n = rec.read(recBuf, 0, want)
                    if (n > 0) {
                        val base = readIdx[0]
                        for (i in 0 until n) {
                            recData[base + i] = recBuf[i] / 32768.0
                        }
                        readIdx[0] = base + n
                        fail = 0
                    } else { if (++fail > 400) break }
                }
            }
            recThread.start()
            runCatching { trackRef.play() }

            val playThread = Thread {
                // Chunks are counted in shorts, so stereo writes 2048 frames of two interleaved
                // samples each time.
                val chunk = channels * 2048
                var off = 0
                while (off < playPcm.size && !stopFlag.get()) {
                    val n = min(chunk, playPcm.size - off)
                    val w = runCatching { trackRef.write(playPcm, off, n) }.getOrDefault(-1)
                    if (w <= 0) break
                    off += w
                }
            }
            playThread.start()

            // These FFT buffers are shared by the preview thread and the final analysis, which
            // runs only after the preview thread has been joined.
            val xRe = DoubleArray(FFT_SIZE); val xIm = DoubleArray(FFT_SIZE)
            // Live preview: progress and a partial curve up to the band the sweep has reached
            val liveThread = Thread {
                var last = 0L
                while (!stopFlag.get() && readIdx[0] < totalRec) {
                    val now = System.currentTimeMillis()
                    // The loop wakes every 200 ms but does work only once per UPDATE_MS.
                    if (now - last >= UPDATE_MS) {
                        last = now
                        val filled = readIdx[0]
                        val audible = (filled - preSamples).coerceAtLeast(0)
                        val sec = audible / sr.toDouble()
                        cb.onProgress((100 * (sec / SWEEP_SEC)).toInt().coerceIn(0, 100))
                        // Instantaneous sweep frequency at sec; for example sec = 2.25 gives 25 ×
                        // 720^0.5 ≈ 671 Hz, so the preview stops at about 0.85 × 671 ≈ 570 Hz,
                        // below the band the sweep is still passing through.
                        val fInst = F0 * (F1 / F0).pow((sec / SWEEP_SEC).coerceIn(0.0, 1.0))
                        val upTo = min(F1, PREVIEW_BAND * fInst)
                        if (sec > PRE_SEC && upTo > 40.0) {
                            val curve = analyze(recData, filled, upTo, sRe, sIm, xRe, xIm, lambda)
                            if (curve != null) {
                                cb.onCurve(curve, validCount(curve, upTo),
                                    rmsDb(recData, preSamples, filled - preSamples))
                            }
                        }
                    }
                    runCatching { Thread.sleep(200) }
                }
            }
            liveThread.start()

            // Waits at most about 10 s for the reader, then sets stopFlag so the play and preview
            // loops exit too; the preview is joined without a limit, since it shares the FFT buffers.
            recThread.join(10050)
            stopFlag.set(true)

            runCatching { liveThread.join() }
            runCatching { rec.stop() }
            runCatching { playThread.join(1200) }
            runCatching { trackRef.stop() }
            val got = readIdx[0]

            // At least half of the sweep (122400 samples including the lead-in) must have been
            // recorded.
            if (got < preSamples + sweepSamples / 2) {
                cb.onResult(false, null, null,
                    "话筒几乎没录到声音，请确认功放已出声、手机麦克风权限已给后重试"); return
            }
            // RMS is measured from the sweep start to the end of the recording; below MIN_RMS_DB
            // the signal is judged too weak to analyze.
            val level = rmsDb(recData, preSamples, got - preSamples)
            if (level < MIN_RMS_DB) {
                cb.onResult(false, null, null,
                    "录到的声音太小（" + String.format("%.0f", level) + " dBFS）：请把功放音量和手机音量调大后重试")
                return
            }
            val measured = analyze(recData, got, F1, sRe, sIm, xRe, xIm, lambda)
            if (measured == null) {
                cb.onResult(false, null, null, "反卷积失败，请重试"); return
            }

            val gains = compensate(freqs, measured)
            cb.onResult(true, gains, measured,
                "扫频测量完成：青色是实测房间响应，绿色是补偿后，可拖绿点微调")
        } catch (t: Throwable) {
            Log.e("SweepMeas", "measure failed", t)
            cb.onResult(false, null, null, "测量出错：${t.javaClass.simpleName}")
        } finally {
            runCatching { record?.release() }
            runCatching { track?.release() }
            if (focusGranted) {
                runCatching {
                    @Suppress("DEPRECATION")
                    am.abandonAudioFocus(focusListener)
                }
            }
        }
    }

    /**
     * Exponential sweep from F0 to F1: the phase grows so that the instantaneous frequency is
     * f0·k^(t/L), spending equal time per octave.
     */
    private fun buildSweep(sr: Int, N: Int): DoubleArray {
        val s = DoubleArray(N)
        val f0 = F0; val f1 = F1
        val k = f1 / f0
        val L = SWEEP_SEC
        val lnK = ln(k)
        for (i in 0 until N) {
            val t = i.toDouble() / sr
            val ph = 2 * PI * f0 * L / lnK * (k.pow(t / L) - 1.0)
            s[i] = AMP * sin(ph)
        }
        // Raised-cosine fade-in and fade-out of 30 ms (1440 samples), capped at a quarter of the
        // sweep, to soften the start and end.
        val fade = min((0.03 * sr).toInt(), N / 4)
        for (i in 0 until fade) {
            val w = 0.5 - 0.5 * cos(PI * i / fade)
            s[i] *= w; s[N - 1 - i] *= w
        }
        return s
    }

    /**
     * Produces lead-in silence, the sweep at peak AMP and tail silence; in stereo each sample is
     * duplicated into both channels.
     */
    private fun buildPlaybackPcm(
        totalPlay: Int,
        preSamples: Int,
        sweepSamples: Int,
        sweep: DoubleArray,
        stereo: Boolean
    ): ShortArray {
        val ch = if (stereo) 2 else 1
        val out = ShortArray(totalPlay * ch)
        for (i in 0 until sweepSamples) {
            val v = (sweep[i] * 32767).toInt().coerceIn(-32768, 32767).toShort()
            if (stereo) { out[(preSamples + i) * 2] = v; out[(preSamples + i) * 2 + 1] = v }
            else out[preSamples + i] = v
        }
        return out
    }

    /**
     * Tries the UNPROCESSED source before MIC and returns the first recorder that initializes,
     * routed to the device matching micSource when one is found; null if neither works.
     */
    private fun buildRecord(micSource: String): AudioRecord? {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val ch = AudioFormat.CHANNEL_IN_MONO
        val fmt = AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setChannelMask(ch)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        val minBuf = runCatching {
            AudioRecord.getMinBufferSize(SAMPLE_RATE, ch, AudioFormat.ENCODING_PCM_16BIT)
        }.getOrDefault(0)

        for (src in intArrayOf(MediaRecorder.AudioSource.UNPROCESSED,
                               MediaRecorder.AudioSource.MIC)) {
            val rec = runCatching {
                AudioRecord.Builder()
                    .setAudioSource(src)
                    .setAudioFormat(fmt)
                    .setBufferSizeInBytes(maxOf(minBuf * 4, SAMPLE_RATE))
                    .build()
            }.getOrNull() ?: continue
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                runCatching { rec.release() }
                continue
            }
            val prefer = pickInputDevice(am, micSource)
            if (prefer != null) {
                runCatching { rec.setPreferredDevice(prefer) }
                Log.i("SweepMeas", "input=${prefer.productName} src=$src")
            }
            return rec
        }
        return null
    }

    /**
     * Returns 96 band levels in dB relative to a mid-band reference, computed from the first
     * recLen recorded samples, or null if fewer than 4096 samples or fewer than two bands are
     * usable.
     */
    private fun analyze(
        rec: DoubleArray, recLen: Int, upToHz: Double,
        sRe: DoubleArray, sIm: DoubleArray,
        xRe: DoubleArray, xIm: DoubleArray, lambda: Double
    ): DoubleArray? {
        val NF = min(recLen, FFT_SIZE)
        if (NF < 4096) return null
        xRe.fill(0.0)
        xIm.fill(0.0)
        System.arraycopy(rec, 0, xRe, 0, NF)
        // Linear taper over the last 256 samples so that cutting a partial recording does not add
        // a step edge to the spectrum.
        val kw = min(256, NF)
        for (i in 0 until kw) xRe[NF - 1 - i] *= i.toDouble() / kw
        Fft.transform(xRe, xIm, false)

        // About 0.0916 Hz per bin; the lowest band, at 25 Hz, spans ±1 semitone, which is 23.6 to
        // 26.5 Hz or bins 258 to 289.
        val binHz = SAMPLE_RATE.toDouble() / FFT_SIZE
        val nBands = 96
        val db = DoubleArray(nBands)
        val hbinMax = FFT_SIZE / 2 - 1

        var valid = 0
        for (i in 0 until nBands) {
            // Log-spaced band centers from 25 Hz to 16 kHz
            val fc = F0 * 640.0.pow(i / (nBands - 1.0))
            if (fc > upToHz) break
            val flo = 2.0.pow(-1.0 / 12) * fc
            val fhi = 2.0.pow(1.0 / 12) * fc
            var b0 = ceil(flo / binHz).toInt()
            var b1 = floor(fhi / binHz).toInt()
            if (b0 < 1) b0 = 1
            if (b1 > hbinMax) b1 = hbinMax
            // Any band too narrow to contain a whole bin falls back to the single nearest bin.
            if (b1 < b0) { b0 = (fc / binHz).roundToInt().coerceIn(1, hbinMax); b1 = b0 }
            var sum = 0.0
            for (k in b0..b1) {
                val sMag = sRe[k] * sRe[k] + sIm[k] * sIm[k]
                val den = sMag + lambda
                // |X|²·|S|²/(|S|²+λ)² equals |X·S̄/(|S|²+λ)|², the regularized deconvolution
                // power; λ keeps bins where the sweep has little energy from being amplified.
                sum += (xRe[k] * xRe[k] + xIm[k] * xIm[k]) * sMag / (den * den)
            }
            val energy = sum / (b1 - b0 + 1)
            db[i] = 10.0 * log10(energy + 1e-30)
            valid = i + 1
        }
        if (valid < 2) return null

        // The reference is the mean of the bands between 800 and 1250 Hz; when the curve does not
        // reach that far (during preview) it uses 120 to 600 Hz, and failing that the first band.
        var refSum = 0.0; var refCnt = 0
        for (i in 0 until valid) {
            val fc = F0 * 640.0.pow(i / (nBands - 1.0))
            if (fc in 800.0..1250.0) { refSum += db[i]; refCnt++ }
        }
        if (refCnt == 0) {
            for (i in 0 until valid) {
                val fc = F0 * 640.0.pow(i / (nBands - 1.0))
                if (fc in 120.0..600.0) { refSum += db[i]; refCnt++ }
            }
        }
        if (refCnt == 0) { refSum = db[0]; refCnt = 1 }
        val norm = refSum / refCnt
        // Bands past valid repeat the last valid level, and all values are clamped to the range
        // −45 to +24 dB.
        for (i in 0 until nBands) db[i] = (if (i < valid) db[i] - norm else db[valid - 1] - norm).coerceIn(-45.0, 24.0)
        return db
    }

    /**
     * Counts the bands whose center is at or below fClamp, using the same center formula as
     * analyze, with a minimum of 2.
     */
    private fun validCount(curve: DoubleArray, fClamp: Double): Int {
        var v = 0
        for (i in 0 until 96) {
            if (F0 * 640.0.pow(i / 95.0) > fClamp) break
            v = i + 1
        }
        return v.coerceAtLeast(2)
    }

    /**
     * Inverts the measured deviation near each requested frequency and scales it by 0.85, with a
     * further ×0.55 below 120 Hz, then limits the boost to +1 dB and the cut to −2 dB. For
     * example, +4 dB at 1 kHz gives −3.4 and is clamped to −2, and +2 dB at 80 Hz gives −1.7 ×
     * 0.55 ≈ −0.94.
     */
    private fun compensate(freqs: DoubleArray, measured: DoubleArray): DoubleArray {
        val nBands = 96
        val fcs = DoubleArray(nBands) { i ->
            F0 * 640.0.pow(i / (nBands - 1.0))
        }
        return DoubleArray(freqs.size) { idx ->
            val f = freqs[idx]
            var raw = -compensateDeviation(nBands, fcs, measured, f) * CAL_SCALE
            if (f < 120.0) raw *= 0.55
            raw.coerceIn(-2.0, 1.0)
        }
    }

    /**
     * Triangular weighted average of the band levels within 0.55 octave (a factor of about 1.46)
     * of targetF; weights fall to zero at the edge, and the function returns 0 when no band is
     * that close.
     */
    private fun compensateDeviation(nBands: Int, fcs: DoubleArray, measured: DoubleArray, targetF: Double): Double {
        var sumW = 0.0
        var sumV = 0.0
        val widthOct = 0.55
        for (i in 0 until nBands) {
            val distOct = kotlin.math.abs(log2(fcs[i] / targetF))
            if (distOct <= widthOct) {
                val weight = 1.0 - distOct / widthOct
                sumW += weight
                sumV += measured[i] * weight
            }
        }
        return if (sumW > 0.0) sumV / sumW else 0.0
    }

    private fun log2(v: Double): Double = log10(v) / log10(2.0)

    /**
     * Returns −120 when the range is empty; otherwise the 1e-9 floor keeps silence finite at −180
     * dBFS.
     */
    private fun rmsDb(buf: DoubleArray, from: Int, len: Int): Double {
        val n = min(len, buf.size - from)
        if (n <= 0) return -120.0
        var s = 0.0
        for (i in from until from + n) s += buf[i] * buf[i]
        return 20.0 * log10(sqrt(s / n) + 1e-9)
    }

    /**
     * "auto" and unrecognized modes return null, which leaves routing to the system; otherwise it
     * returns the first connected input of a matching type, or null if none is connected.
     */
    private fun pickInputDevice(am: AudioManager, mode: String): AudioDeviceInfo? {
        if (mode == "auto") return null
        val wantTypes: Set<Int> = when (mode) {
            "bt"      -> setOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET)
            "usb"     -> setOf(AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE)
            "wired"   -> setOf(AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            "builtin" -> setOf(AudioDeviceInfo.TYPE_BUILTIN_MIC)
            else -> return null
        }
        return runCatching {
            am.getDevices(AudioManager.GET_DEVICES_INPUTS)
                .firstOrNull { wantTypes.contains(it.type) }
        }.getOrNull()
    }

    companion object {
        const val SAMPLE_RATE = 48000
        const val F0 = 25.0
        const val F1 = 18000.0
        const val SWEEP_SEC = 4.5
        const val PRE_SEC = 0.3
        const val TAIL_SEC = 0.9
        /**
         * Longer than PRE_SEC + SWEEP_SEC + TAIL_SEC (5.7 s), so playback latency does not cut off
         * the tail.
         */
        const val REC_SEC = 6.05
        const val UPDATE_MS = 1000L
        /**
         * A power of two larger than the 290400 recorded samples, so the whole recording fits into
         * a single transform.
         */
        const val FFT_SIZE = 524288
        /**
         * Peak sweep amplitude as a fraction of full scale.
         */
        const val AMP = 0.42
        const val PREVIEW_BAND = 0.85
        const val CAL_SCALE = 0.85
        const val MIN_RMS_DB = -55.0
    }
}
