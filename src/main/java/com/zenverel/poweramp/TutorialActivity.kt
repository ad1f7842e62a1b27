/*
 * Plays a bundled raw video named by the "raw_res" extra with standard playback controls, and
 * closes when no resource is given or the close button is pressed.
 */
package com.zenverel.poweramp

import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity

class TutorialActivity : AppCompatActivity() {
    private var videoView: VideoView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_tutorial)
        videoView = findViewById(R.id.videoView)
        // 0 is returned when the extra is missing, so it is treated as no video.
        val res = intent.getIntExtra("raw_res", 0)
        if (res == 0) { Toast.makeText(this, getString(R.string.tutorial_empty), Toast.LENGTH_SHORT).show(); finish(); return }
        // Builds an android.resource URI from the package name and numeric resource id.
        videoView!!.setVideoURI(Uri.parse("android.resource://$packageName/$res"))
        val mc = MediaController(this); mc.setAnchorView(videoView); videoView!!.setMediaController(mc)
        // Playback runs once instead of repeating.
        videoView!!.setOnPreparedListener { it.setLooping(false) }
        findViewById<Button>(R.id.btnClose).setOnClickListener { finish() }
        videoView!!.start()
    }
    override fun onPause() { videoView?.pause(); super.onPause() }
    /**
     * Stops playback and clears the reference, so later null-safe calls on it do nothing.
     */
    override fun onDestroy() { videoView?.stopPlayback(); videoView = null; super.onDestroy() }
}
