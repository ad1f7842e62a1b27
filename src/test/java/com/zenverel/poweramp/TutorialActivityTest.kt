package com.zenverel.poweramp

import android.content.Intent
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class TutorialActivityTest {
    @Test fun theVideoNamedByTheExtraPlaysAndNoneClosesTheScreen() {
        val app = RuntimeEnvironment.getApplication()
        val play = Intent(app, TutorialActivity::class.java).putExtra("raw_res", R.raw.tutorial_video)
        val v = shadowOf(Robolectric.buildActivity(TutorialActivity::class.java, play).setup().get().findViewById<VideoView>(R.id.videoView))
        assertEquals("android.resource://com.zenverel.poweramp/${R.raw.tutorial_video}", v.videoURIString)
        assertEquals(ShadowVideoView.START, v.currentVideoState)
        val none = Robolectric.buildActivity(TutorialActivity::class.java, Intent(app, TutorialActivity::class.java)).create().get()
        assertEquals(app.getString(R.string.tutorial_empty), ShadowToast.getTextOfLatestToast())
        assertTrue(none.isFinishing)
    }
}
