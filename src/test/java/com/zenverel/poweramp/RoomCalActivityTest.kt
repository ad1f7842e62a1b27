package com.zenverel.poweramp

import android.app.AlertDialog
import android.content.Context
import android.widget.TextView
import com.zenverel.poweramp.audio.AudioCore
import com.zenverel.poweramp.ui.ResponseCurveView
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

@RunWith(RobolectricTestRunner::class)
class RoomCalActivityTest {
    @Before fun flat() { AudioCore.eq.resetBands(); AudioCore.eq.clearBaseline() }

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
}
