/*
 * Live processing loop: records stereo 16-bit PCM at 44100 Hz, runs each block through the shared
 * EqSix (both channels), the volume and balance gains of AudioCore and the Limiter, reports the
 * limiter's peak and plays the block through an AudioTrack. start spawns the loop thread; stop
 * ends it, and the thread releases the recorder and the track on its way out.
 */
package com.zenverel.poweramp.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import com.zenverel.poweramp.dsp.EqSix
import com.zenverel.poweramp.dsp.Limiter
import kotlin.math.pow

/**
 * 实时链路：采集 → EQ → 音量/左右平衡 → 限幅 → 播放。
 */
class CaptureEngine(private val eq: EqSix, private val limiter: Limiter) {
    private var onLevel: ((Double) -> Unit)? = null
    private var thread: Thread? = null
    @Volatile var running = false
        private set

    fun setOnLevel(cb: (Double) -> Unit) { onLevel = cb }

    /** Returns false when the recorder or the track can't be opened (no mic permission, say). */
    @Synchronized fun start(): Boolean {
        if (running) return true
        val inFmt = AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        val outFmt = AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build()
        val rec = runCatching {
            AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.MIC).setAudioFormat(inFmt)
                .setBufferSizeInBytes(BLOCK * 4 * 4).build()
        }.getOrNull()
        val track = runCatching {
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                .setAudioFormat(outFmt).setBufferSizeInBytes(BLOCK * 4 * 4)
                .setTransferMode(AudioTrack.MODE_STREAM).build()
        }.getOrNull()
        if (rec?.state != AudioRecord.STATE_INITIALIZED || track?.state != AudioTrack.STATE_INITIALIZED) {
            runCatching { rec?.release() }; runCatching { track?.release() }
            return false
        }
        running = true
        thread = Thread { loop(rec, track) }.apply { isDaemon = true; name = "capture-engine"; start() }
        return true
    }

    @Synchronized fun stop() {
        running = false
        runCatching { thread?.join(1000) }
        thread = null
    }

    private fun loop(rec: AudioRecord, track: AudioTrack) {
        val pcm = ShortArray(BLOCK * 2)
        val out = ByteArray(BLOCK * 4)
        val left = DoubleArray(BLOCK)
        val right = DoubleArray(BLOCK)
        try {
            rec.startRecording()
            track.play()
            while (running) {
                val n = rec.read(pcm, 0, pcm.size) / 2      // 交错的左右声道 → 帧数
                if (n <= 0) { Thread.sleep(5); continue }
                val l = if (n == BLOCK) left else DoubleArray(n)
                val r = if (n == BLOCK) right else DoubleArray(n)
                for (i in 0 until n) { l[i] = pcm[2 * i] / 32768.0; r[i] = pcm[2 * i + 1] / 32768.0 }
                eq.process(0, l)
                eq.process(1, r)
                val gl = eq.makeupLinear() * 10.0.pow((AudioCore.volumeDb + AudioCore.leftGainDb) / 20.0)
                val gr = eq.makeupLinear() * 10.0.pow((AudioCore.volumeDb + AudioCore.rightGainDb) / 20.0)
                for (i in 0 until n) { l[i] *= gl; r[i] *= gr }
                onLevel?.invoke(limiter.process(l, r))
                for (i in 0 until n) {
                    val a = (l[i] * 32767).toInt().coerceIn(-32768, 32767)
                    val b = (r[i] * 32767).toInt().coerceIn(-32768, 32767)
                    out[4 * i] = a.toByte(); out[4 * i + 1] = (a shr 8).toByte()
                    out[4 * i + 2] = b.toByte(); out[4 * i + 3] = (b shr 8).toByte()
                }
                track.write(out, 0, n * 4)
            }
        } catch (_: InterruptedException) {
        } finally {
            running = false
            runCatching { rec.stop() }; runCatching { rec.release() }
            runCatching { track.stop() }; runCatching { track.release() }
        }
    }

    companion object {
        const val SAMPLE_RATE = 44100
        private const val BLOCK = 1024
    }
}
