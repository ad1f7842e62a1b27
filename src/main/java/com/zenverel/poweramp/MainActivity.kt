/*
 * Launcher screen. On create it loads the saved EQ into AudioCore.eq, starts the keep-alive
 * service, attaches the system EQ, opens the room calibration once, and checks for an update. It
 * shows the Bluetooth gate, the engine state and level, the EQ curve with the six factory presets,
 * and opens the calibration, tutorial, microphone-source and community screens.
 */
package com.zenverel.poweramp

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zenverel.poweramp.audio.AudioCore
import com.zenverel.poweramp.audio.BtWatcher
import com.zenverel.poweramp.audio.FxService
import com.zenverel.poweramp.audio.GlobalEq
import com.zenverel.poweramp.dsp.Presets
import com.zenverel.poweramp.net.UpdateChecker
import com.zenverel.poweramp.ui.ResponseCurveView
import java.util.Locale
import kotlin.math.log10

/**
 * 主界面：蓝牙状态、EQ 曲线、出厂预设和各功能入口。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var runStateText: TextView
    private lateinit var levelText: TextView
    private lateinit var eqCurve: ResponseCurveView
    /** Non-null only between onResume and onPause. */
    private var btWatcher: BtWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = findViewById(R.id.statusText)
        runStateText = findViewById(R.id.runStateText)
        levelText = findViewById(R.id.levelText)
        eqCurve = findViewById(R.id.eqCurve)

        // 上次保存的曲线和校准补偿层
        val prefs = getSharedPreferences(RoomCalActivity.PREF, MODE_PRIVATE)
        prefs.getString(KEY_EQ, null)?.let { AudioCore.eq.import_(it) }
        prefs.getString(KEY_CAL_BASELINE, null)?.let { AudioCore.eq.importBaseline(it) }

        FxService.startKeepAlive(this)
        // 麦克风给音效引擎，蓝牙连接给功放门控（Android 12+）
        val wanted = listOf(Manifest.permission.RECORD_AUDIO) +
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) listOf(Manifest.permission.BLUETOOTH_CONNECT) else emptyList()
        val missing = wanted.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), REQ_PERMISSIONS)
        if (GlobalEq.tryAttach()) GlobalEq.apply(AudioCore.eq)

        eqCurve.eq = AudioCore.eq
        eqCurve.setOnChanged { saveEq(); GlobalEq.apply(AudioCore.eq) }

        val presetButtons = intArrayOf(R.id.btnF1, R.id.btnF2, R.id.btnF3, R.id.btnF4, R.id.btnF5, R.id.btnF6)
        Presets.factory.forEachIndexed { i, preset ->
            findViewById<Button>(presetButtons[i]).apply {
                text = getString(preset.nameRes)
                setOnClickListener {
                    Presets.gainsOf(preset).forEachIndexed { b, g ->
                        AudioCore.eq.setBandFreq(b, preset.bands[b].freq)
                        AudioCore.eq.setBandGain(b, g)
                    }
                    curveChanged()
                }
            }
        }
        findViewById<Button>(R.id.btnSaveEq).setOnClickListener { saveEq() }
        findViewById<Button>(R.id.btnResetEq).setOnClickListener { AudioCore.eq.resetBands(); curveChanged() }
        findViewById<Button>(R.id.btnAutoCal).setOnClickListener { startActivity(Intent(this, RoomCalActivity::class.java)) }
        findViewById<Button>(R.id.btnHelp).setOnClickListener {
            startActivity(Intent(this, TutorialActivity::class.java).putExtra("raw_res", R.raw.tutorial_video))
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener { chooseMicSource() }
        findViewById<Button>(R.id.btnProfile).setOnClickListener { startActivity(Intent(this, CommunityActivity::class.java)) }

        // 首次启动先去做房间校准（跳过也算做过，只问一次）
        if (!prefs.getBoolean(RoomCalActivity.KEY_ROOM_CAL_DONE, false)) {
            startActivity(Intent(this, RoomCalActivity::class.java))
        }
        UpdateChecker.fetch { remote ->
            if (remote != null && remote.code > BuildConfig.VERSION_CODE && !isFinishing) {
                AlertDialog.Builder(this)
                    .setTitle(getString(R.string.update_found_title))
                    .setMessage(getString(R.string.update_found_msg, remote.name))
                    .setPositiveButton(getString(R.string.update_go)) { _, _ ->
                        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(UpdateChecker.PAGE_URL))) }
                    }
                    .setNegativeButton(getString(R.string.update_later), null)
                    .show()
            }
        }
    }

    private fun curveChanged() {
        eqCurve.refresh()
        saveEq()
        GlobalEq.apply(AudioCore.eq)
    }

    private fun saveEq() {
        getSharedPreferences(RoomCalActivity.PREF, MODE_PRIVATE).edit().putString(KEY_EQ, AudioCore.eq.export()).apply()
    }

    private fun chooseMicSource() {
        val prefs = getSharedPreferences(RoomCalActivity.PREF, MODE_PRIVATE)
        val labels = MIC_LABELS.map { getString(it) }.toTypedArray()
        val current = MIC_KEYS.indexOf(prefs.getString(KEY_MIC_SOURCE, "auto")).coerceAtLeast(0)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.mic_source))
            .setSingleChoiceItems(labels, current) { d, which ->
                prefs.edit().putString(KEY_MIC_SOURCE, MIC_KEYS[which]).apply()
                d.dismiss()
            }
            .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 刚给了麦克风就重新拉起服务，引擎立即开始
        FxService.startKeepAlive(this)
    }

    override fun onResume() {
        super.onResume()
        runStateText.text = getString(if (AudioCore.engine.running) R.string.state_run else R.string.state_idle)
        AudioCore.levelListener = { peak ->
            runOnUiThread { levelText.text = String.format(Locale.US, "%.0f dB", 20 * log10(peak.coerceAtLeast(1e-6))) }
        }
        btWatcher = BtWatcher(this).apply {
            listener = object : BtWatcher.Listener {
                override fun onGate(matched: Boolean, deviceName: String?, allNames: List<String>, permissionBlocked: Boolean) {
                    statusText.text = when {
                        permissionBlocked -> "缺少蓝牙权限"
                        matched -> "已连接：${deviceName ?: ""}"
                        else -> "功放未连接"
                    }
                    runStateText.text = getString(if (AudioCore.engine.running) R.string.state_run else R.string.state_idle)
                }
            }
            register()
        }
    }

    override fun onPause() {
        super.onPause()
        btWatcher?.unregister()
        btWatcher = null
        AudioCore.levelListener = null
    }

    companion object {
        private const val REQ_PERMISSIONS = 1
        private const val KEY_EQ = "eq_curve"
        private const val KEY_CAL_BASELINE = "cal_baseline"
        private const val KEY_MIC_SOURCE = "mic_source"
        private val MIC_KEYS = listOf("auto", "bt", "usb", "wired", "builtin")
        private val MIC_LABELS = listOf(R.string.mic_auto, R.string.mic_bt, R.string.mic_usb, R.string.mic_wired, R.string.mic_builtin)
    }
}
