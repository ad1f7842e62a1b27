package com.zenverel.poweramp

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.media.AudioManager
import android.widget.TextView
import com.zenverel.poweramp.audio.AudioCore
import com.zenverel.poweramp.audio.SweepMeasurer
import com.zenverel.poweramp.dsp.EqSix
import com.zenverel.poweramp.ui.ResponseCurveView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RoomCalActivityTest {
    @Before @After fun flat() { AudioCore.eq.resetBands(); AudioCore.eq.clearBaseline() }

    @Test fun launchesWithItsLayoutAndFlattensTheCurve() {
        AudioCore.eq.setBandGain(2, -1.5)
        val a = Robolectric.buildActivity(RoomCalActivity::class.java).setup().get()
        assertSame(AudioCore.eq, a.findViewById<ResponseCurveView>(R.id.roomCurve).eq)
        assertEquals(a.getString(R.string.room_cal_status_idle), a.findViewById<TextView>(R.id.calStatus).text.toString())
        assertEquals(0.0, AudioCore.eq.bands[2].gainDb, 0.0)
    }

    @Test fun skipInTheLeaveDialogRestoresTheUsersCurve() {
        AudioCore.eq.setBandGain(1, -1.5)
        AudioCore.eq.setBandFreq(1, 180.0)
        val before = AudioCore.eq.export()
        val a = Robolectric.buildActivity(RoomCalActivity::class.java).setup().get()
        a.findViewById<android.widget.Button>(R.id.btnClose).performClick()
        val dlg = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        dlg.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(before, AudioCore.eq.export())
        assertTrue(a.isFinishing)
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(RoomCalActivity.PREF, Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean(RoomCalActivity.KEY_ROOM_CAL_DONE, false))
    }

    @Test fun aSweepThroughARoomWithADipAt150HzLiftsThatBandAndApplies() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        val amp = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        shadowOf(amp).setName("BT401-IISM Audio")
        shadowOf(app.getSystemService(BluetoothManager::class.java)).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, amp)
        // The microphone hears the sweep back through a room 6 dB down around 150 Hz.
        val sr = SweepMeasurer.SAMPLE_RATE
        val pre = (SweepMeasurer.PRE_SEC * sr).toInt()
        val k = SweepMeasurer.F1 / SweepMeasurer.F0
        val heard = DoubleArray((SweepMeasurer.REC_SEC * sr).toInt())
        for (i in 0 until (SweepMeasurer.SWEEP_SEC * sr).toInt()) heard[pre + i] = SweepMeasurer.AMP *
            sin(2 * PI * SweepMeasurer.F0 * SweepMeasurer.SWEEP_SEC / ln(k) * (k.pow(i / (sr * SweepMeasurer.SWEEP_SEC)) - 1))
        EqSix(sr).apply { applyEffect(doubleArrayOf(0.0, -6.0, 0.0, 0.0, 0.0, 0.0)) }.process(0, heard)
        var pos = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                val n = min(size, heard.size - pos)
                for (i in 0 until n) a[off + i] = (heard[pos + i] * 32767).toInt().toShort()
                pos += n
                return n
            }
        })
        val a = Robolectric.buildActivity(RoomCalActivity::class.java).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        a.findViewById<android.widget.Button>(R.id.btnMeasure).performClick()
        val apply = a.findViewById<android.widget.Button>(R.id.btnApply)
        val focus = shadowOf(app.getSystemService(AudioManager::class.java))
        val until = System.currentTimeMillis() + 60_000
        while ((!apply.isEnabled || focus.lastAbandonedAudioFocusListener == null) && System.currentTimeMillis() < until) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(apply.isEnabled)
        assertSame(focus.lastAudioFocusRequest.listener, focus.lastAbandonedAudioFocusListener)
        assertTrue(a.findViewById<TextView>(R.id.calStatus).text.contains("约 6 dB"))
        assertEquals(0.1, AudioCore.eq.baselineGain(1), 1e-9)
        assertEquals(0.0, AudioCore.eq.baselineGain(4), 0.05)
        apply.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
        val prefs = app.getSharedPreferences(RoomCalActivity.PREF, Context.MODE_PRIVATE)
        assertEquals(AudioCore.eq.exportBaseline(), prefs.getString("cal_baseline", null))
        assertTrue(prefs.getBoolean(RoomCalActivity.KEY_ROOM_CAL_DONE, false))
        assertTrue(a.isFinishing)
    }
}
