package com.zenverel.poweramp

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Button
import com.zenverel.poweramp.audio.AudioCore
import com.zenverel.poweramp.audio.FxService
import com.zenverel.poweramp.audio.GlobalEq
import com.zenverel.poweramp.dsp.Presets
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(RoomCalActivity.PREF, Context.MODE_PRIVATE)

    @After fun flat() { GlobalEq.release(); AudioCore.eq.resetBands() }

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun theFirstStartOpensRoomCalibrationAndStartsTheService() {
        val a = launch()
        assertEquals(RoomCalActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        assertEquals(FxService::class.java.name, shadowOf(a.application).nextStartedService.component?.className)
        // Nothing is granted, so both permissions are asked for together; a grant starts the service again.
        val asked = shadowOf(a).lastRequestedPermission
        val perms = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT)
        assertArrayEquals(perms, asked.requestedPermissions)
        shadowOf(a.application).grantPermissions(*perms)
        a.onRequestPermissionsResult(asked.requestCode, perms, IntArray(2) { PackageManager.PERMISSION_GRANTED })
        assertEquals(FxService::class.java.name, shadowOf(a.application).nextStartedService.component?.className)
    }

    @Test fun aFactoryPresetSetsAndSavesTheCurve() {
        prefs.edit().putBoolean(RoomCalActivity.KEY_ROOM_CAL_DONE, true).commit()
        val a = launch()
        val bright = a.findViewById<Button>(R.id.btnF3)
        assertEquals(a.getString(Presets.factory[2].nameRes), bright.text.toString())
        bright.performClick()
        assertArrayEquals(Presets.gainsOf(Presets.factory[2]), DoubleArray(6) { AudioCore.eq.bands[it].gainDb }, 1e-9)
        assertEquals(AudioCore.eq.export(), prefs.getString("eq_curve", null))
        // A restart loads the saved curve back.
        AudioCore.eq.resetBands()
        launch()
        assertEquals(prefs.getString("eq_curve", null), AudioCore.eq.export())
    }

    @Test fun eachNavigationButtonOpensItsScreen() {
        prefs.edit().putBoolean(RoomCalActivity.KEY_ROOM_CAL_DONE, true).commit()
        val a = launch()
        for ((id, screen) in listOf(R.id.btnAutoCal to RoomCalActivity::class.java, R.id.btnHelp to TutorialActivity::class.java,
                R.id.btnProfile to CommunityActivity::class.java)) {
            a.findViewById<Button>(id).performClick()
            val started = shadowOf(a).nextStartedActivity
            assertEquals(screen.name, started.component?.className)
            if (id == R.id.btnHelp) assertEquals(R.raw.tutorial_video, started.getIntExtra("raw_res", 0))
        }
        a.findViewById<Button>(R.id.btnSettings).performClick()
        val dlg = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        shadowOf(dlg).clickOnItem(2)
        assertEquals("usb", prefs.getString("mic_source", null))
    }
}
