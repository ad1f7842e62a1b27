/*
 * Runs a room calibration screen that measures the room through the phone microphone and turns the
 * result into a baseline layer on AudioCore.eq. On entry it snapshots the EQ's curve, makeup and
 * baseline, then clears the baseline and flattens the bands so the sweep starts from 0 dB. A sweep
 * started from the measure button streams progress, a live curve and the mic level back through
 * callbacks, and a successful result becomes the baseline. Applying writes that baseline and a
 * flat curve to the settings preferences. Leaving without applying goes through a dialog that can
 * restore the snapshot.
 */
package com.zenverel.poweramp

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zenverel.poweramp.audio.AudioCore
import com.zenverel.poweramp.audio.BtWatcher
import com.zenverel.poweramp.audio.GlobalEq
import com.zenverel.poweramp.audio.SweepMeasurer
import com.zenverel.poweramp.ui.ResponseCurveView
import java.util.Locale
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.roundToInt

/**
 * 房间校准：扫频过程中拿手机麦克风实时测房间响应、直接画在 EQ 曲线图上。
 *
 * 结果写进独立的 baseline 层。
 *
 * 横屏：左右分栏（左侧图解 + 动作按钮，右侧曲线）；竖屏：上下分栏。
 */
class RoomCalActivity : AppCompatActivity() {

    /**
     * calBody is the container whose orientation applyOrientation flips; planPane and curvePane
     * are its two children, and their weights are rewritten on each orientation change.
     */
    private lateinit var calBody: LinearLayout
    private lateinit var planPane: LinearLayout
    private lateinit var curvePane: LinearLayout
    private lateinit var calStatus: TextView
    private lateinit var planTip: TextView
    private lateinit var curveView: ResponseCurveView
    private lateinit var calProgress: ProgressBar
    private lateinit var calPercent: TextView
    private lateinit var levelBar: ProgressBar
    private lateinit var levelText: TextView
    private lateinit var btnMeasure: Button
    private lateinit var btnApply: Button
    /**
     * Main-looper handler that carries the 22-second timeout and the delayed finish after
     * applying; onDestroy clears both.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val measurer = SweepMeasurer(this)

    /**
     * Non-null only between onResume and onPause.
     */
    private var btWatcher: BtWatcher? = null
    /**
     * Set from the watcher's onGate callback; startMeasure refuses to begin while it is false.
     */
    private var gateOpen = false
    /**
     * True from startMeasure until finishMeasure or the timeout; it blocks a second start and
     * tells onDestroy whether to stop the measurer.
     */
    private var measuring = false
    private var applied = false          // 已应用校准：离开时不再确认
    /**
     * Reset at the start of each sweep and set only on a successful result; applyCalibration does
     * nothing while it is false, so a failed or timed-out sweep cannot be applied.
     */
    private var measuredOnce = false
    // 进页面先把当前补偿层摘掉：在裸环境下量才对得上号；放弃时照原样接回
    private var originalBaseline = ""
    private var originalCurve = ""
    private var originalMakeup = 0.0
    /**
     * Whether the system EQ was active on entry; finishMeasure and restoreOriginal reattach it
     * only in that case.
     */
    private var wasSystemEq = false

    /**
     * Fires 22 s after startMeasure unless finishMeasure removes it first. It resets the same
     * progress, button and curve controls that finishMeasure resets, reattaches the system EQ as
     * its failure branch does, and shows a timeout message.
     */
    private val timeout = Runnable {
        if (measuring) {
            measuring = false
            measurer.stop()
            calProgress.visibility = View.GONE
            calPercent.visibility = View.GONE
            btnMeasure.isEnabled = true
            btnMeasure.text = getString(R.string.room_cal_remeasure)
            curveView.setLive(false)
            curveView.setGateEnabled(true)
            if (wasSystemEq && GlobalEq.tryAttach()) GlobalEq.apply(AudioCore.eq)
            setStatus("测量超时：请确认功放在放声、手机没有静音，然后重试", 0xFFF87171.toInt())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_room_cal)
        enterImmersive()

        calBody = findViewById(R.id.calBody)
        planPane = findViewById(R.id.planPane)
        curvePane = findViewById(R.id.curvePane)
        curveView = findViewById(R.id.roomCurve)
        planTip = findViewById(R.id.planTip)
        btnMeasure = findViewById(R.id.btnMeasure)
        btnApply = findViewById(R.id.btnApply)
        calProgress = findViewById(R.id.calProgress)
        calPercent = findViewById(R.id.calPercent)
        calStatus = findViewById(R.id.calStatus)
        levelBar = findViewById(R.id.levelBar)
        levelText = findViewById(R.id.levelText)

        // The curve view draws straight from AudioCore.eq, so later baseline and band changes show
        // up after curveView.refresh().
        curveView.eq = AudioCore.eq
        curveView.setOnChanged { }
        // 先记下进来时的曲线、makeup 和补偿层，再摘掉补偿层
        originalCurve = AudioCore.eq.export()
        originalMakeup = AudioCore.eq.makeupDb
        originalBaseline = AudioCore.eq.exportBaseline()
        wasSystemEq = GlobalEq.isActive
        // The snapshot above must be taken before these clears; otherwise restoreOriginal would
        // bring back the flattened state instead of the user's curve.
        AudioCore.eq.clearBaseline()
        AudioCore.eq.resetBands()   // 纵坐标变成以 0dB 为准，量出来才能直接读出房间长什么样
        if (wasSystemEq) GlobalEq.apply(AudioCore.eq)           // 系统 EQ 同步成裸曲线
        curveView.refresh()

        applyOrientation()

        findViewById<Button>(R.id.btnClose).setOnClickListener { confirmLeave() }
        btnMeasure.setOnClickListener { startMeasure() }
        btnApply.setOnClickListener { applyCalibration() }

        setStatus(getString(R.string.room_cal_status_idle), 0xFF9AA6B2.toInt())
    }

    // 横竖屏切换：左右还是上下分栏，并调整提示可见性、内边距和比重
    private fun applyOrientation() {
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        calBody.orientation = if (portrait) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        val planLp = planPane.layoutParams as LinearLayout.LayoutParams
        val curveLp = curvePane.layoutParams as LinearLayout.LayoutParams
        planTip.visibility = if (portrait) View.VISIBLE else View.GONE
        // 四边内边距对称；横屏收窄一些
        curvePane.setPadding(dp(11), dp(11), dp(11), dp(11))
        if (!portrait) curvePane.setPadding(dp(8), dp(8), dp(8), dp(8))
        // The main dimension is 0 and the weights split the space left after margins. In portrait
        // the curve gets 1.5 / 2.35, about 64% of the height; in landscape it gets 1.55 / 2.55,
        // about 61% of the width.
        if (portrait) {
            planLp.width = LinearLayout.LayoutParams.MATCH_PARENT; planLp.height = 0; planLp.weight = 0.85f
            planLp.rightMargin = 0; planLp.bottomMargin = dp(12)
            curveLp.width = LinearLayout.LayoutParams.MATCH_PARENT; curveLp.height = 0; curveLp.weight = 1.5f
        } else {
            planLp.width = 0; planLp.height = LinearLayout.LayoutParams.MATCH_PARENT; planLp.weight = 1f
            planLp.rightMargin = dp(12); planLp.bottomMargin = 0
            curveLp.width = 0; curveLp.height = LinearLayout.LayoutParams.MATCH_PARENT; curveLp.weight = 1.55f
        }
        // Reassigning layoutParams makes the new sizes and weights take effect on the next layout
        // pass.
        planPane.layoutParams = planLp
        curvePane.layoutParams = curveLp
    }

    /**
     * Re-runs the split whenever the activity receives a configuration change rather than being
     * recreated.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyOrientation()
    }

    /**
     * Converts dp to pixels by truncation. At density 2.75, dp(11) is 30.25, which gives 30 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun setStatus(text: String, color: Int) {
        calStatus.text = text
        calStatus.setTextColor(color)
    }

    // 「应用校准」：没测量完就是灰的
    private fun setApplyEnabled(on: Boolean) {
        // The tint and text colour change together with isEnabled, so a disabled button also looks
        // inactive.
        btnApply.isEnabled = on
        btnApply.backgroundTintList = ColorStateList.valueOf(
            if (on) 0xFF22C55E.toInt() else 0xFF1B222B.toInt())
        btnApply.setTextColor(if (on) 0xFF0E1116.toInt() else 0xFF5A6572.toInt())
    }

    private fun enterImmersive() {
        // On API 30 and above, the insets controller hides the status and navigation bars, which
        // come back briefly on a swipe. Older versions get the sticky immersive flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.run {
                hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                systemBarsBehavior = android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        }
    }

    override fun onResume() {
        super.onResume()
        // A fresh watcher is created and registered on each resume, and onPause unregisters it.
        // Gate events therefore arrive only while the screen is in the foreground.
        btWatcher = BtWatcher(this).apply {
            listener = object : BtWatcher.Listener {
                override fun onGate(matched: Boolean, deviceName: String?, allNames: List<String>, permissionBlocked: Boolean) {
                    gateOpen = matched
                }
            }
            register()
        }
    }
    override fun onPause() {
        super.onPause()
        btWatcher?.unregister()
        btWatcher = null
    }

    // ───── 测量 ─────
    private fun startMeasure() {
        // The checks run in this order: a sweep already running, microphone permission, then the
        // gate. A missing permission triggers the request with code 7 and returns, so the user has
        // to tap again after granting it.
        if (measuring) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 7)
            Toast.makeText(this, getString(R.string.room_cal_need_mic), Toast.LENGTH_SHORT).show()
            return
        }
        if (!gateOpen) {
            Toast.makeText(this, getString(R.string.room_cal_need_gate), Toast.LENGTH_SHORT).show()
            return
        }
        measuring = true
        measuredOnce = false
        btnMeasure.isEnabled = false
        btnMeasure.text = getString(R.string.room_cal_measure) + "…"
        setApplyEnabled(false)                       // 这一遍量完之前不准应用，免得半截曲线写进校准层
        calProgress.visibility = View.VISIBLE
        calProgress.progress = 0
        calPercent.visibility = View.VISIBLE
        calPercent.text = "0%"
        setStatus(getString(R.string.room_cal_status_measuring), 0xFF22D3EE.toInt())
        curveView.setLive(true)
        curveView.setGateEnabled(false)
        // 测量期间释放系统 EQ，补偿层和曲线都清零
        if (GlobalEq.isActive) GlobalEq.release()
        AudioCore.eq.clearBaseline()
        AudioCore.eq.resetBands()                    // 量的时候曲线就是 0dB 直线
        // Armed before measurer.start; finishMeasure removes it when a result arrives.
        handler.postDelayed(timeout, 22_000L)

        // The sweep is given the EQ's own band frequencies as its measurement points.
        val freqs = AudioCore.eq.bands.map { it.freq }.toDoubleArray()
        // The mic source preference falls back to "auto" when it is unset.
        val micPref = getSharedPreferences(PREF, MODE_PRIVATE)
            .getString(KEY_MIC_SOURCE, "auto") ?: "auto"
        // Each callback posts its view updates through runOnUiThread, so they run on the main
        // thread whichever thread calls them.
        measurer.start(freqs, micPref, object : SweepMeasurer.Callback {
            override fun onProgress(percent: Int) {
                runOnUiThread { calProgress.progress = percent; calPercent.text = "$percent%" }
            }
            override fun onCurve(curveDb: DoubleArray, validCount: Int, levelDb: Double) {
                runOnUiThread {
                    curveView.setMeasured(curveDb, validCount)
                    // Maps the level onto the 0–60 bar by adding 60 and clamping: -20 dB gives 40,
                    // -75 dB gives 0 and +3 dB gives 60.
                    levelBar.progress = (60.0 + levelDb).roundToInt().coerceIn(0, 60)
                    levelText.text = String.format(Locale.US, "%.0f dB", levelDb)
                }
            }
            override fun onResult(ok: Boolean, gains: DoubleArray?, measured: DoubleArray?, message: String) {
                runOnUiThread { finishMeasure(ok, gains, measured, message) }
            }
        })
    }

    /**
     * Handles both success and failure. It cancels the timeout first, so the timeout cannot reset
     * the screen afterwards.
     */
    private fun finishMeasure(ok: Boolean, gains: DoubleArray?, measured: DoubleArray?, message: String) {
        handler.removeCallbacks(timeout)
        measuring = false
        btnMeasure.isEnabled = true
        btnMeasure.text = getString(R.string.room_cal_remeasure)
        calProgress.visibility = View.GONE
        calPercent.visibility = View.GONE
        curveView.setLive(false)
        curveView.setGateEnabled(true)
        // Success needs ok plus both arrays. If ok arrives with a null array, the failure branch
        // runs, but the toast below still shows.
        if (ok && gains != null && measured != null) {
            measuredOnce = true
            curveView.setMeasured(measured, measured.size)
            // The gains become the live baseline layer right away, but nothing is saved to
            // preferences until applyCalibration.
            AudioCore.eq.setBaseline(gains)
            curveView.refresh()                      // 测得曲线和补偿层一起上图
            setApplyEnabled(true)
            val dev = maxDeviation(measured)

            // The tip appears only above 3.5 dB; a 4.6 dB maximum would be shown rounded as 5 dB.
            val tip = if (dev > 3.5) "\n偏差最大约 ${dev.roundToInt()} dB：6 段 EQ 只能小幅修正，建议先调音箱摆位或朝向" else ""
            setStatus(getString(R.string.room_cal_status_done) + tip, 0xFF34D399.toInt())
            // 量完把系统 EQ 接回
            if (wasSystemEq && GlobalEq.tryAttach()) GlobalEq.apply(AudioCore.eq)
        } else {
            // 量失败：不准应用，显示原因，系统 EQ 接回
            setApplyEnabled(false)
            setStatus(message, 0xFFF87171.toInt())
            if (wasSystemEq && GlobalEq.tryAttach()) GlobalEq.apply(AudioCore.eq)
        }
        // The toast appears only on success; a failure's message goes to the status line instead.
        if (ok) Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // 房间偏差最大值：在各 EQ 频点处（25 Hz–16 kHz 对数刻度）对测得曲线插值，取绝对值最大的一个
    private fun maxDeviation(measured: DoubleArray): Double {
        // Starting at 0 keeps the result non-negative even when no band exceeds it.
        var mx = 0.0
        for (b in AudioCore.eq.bands) {
            // t places each band on a log scale where 25 Hz is 0 and 16 kHz is 1. For 1 kHz, t =
            // (3 − 1.398) / 2.806 ≈ 0.571, so with 64 measured points pos ≈ 35.97, i = 35 and frac
            // ≈ 0.97, and the value comes mostly from measured[36].
            val t = (log10(b.freq) - log10(25.0)) / (log10(16000.0) - log10(25.0))
            val pos = (t * (measured.size - 1)).coerceIn(0.0, (measured.size - 1).toDouble())
            // Capping i at size − 2 keeps i + 1 in range at the top end, where pos equals size − 1
            // and frac becomes 1. This reads two entries, so measured needs at least two points.
            val i = pos.toInt().coerceIn(0, measured.size - 2)
            val frac = pos - i
            val v = measured[i] * (1 - frac) + measured[i + 1] * frac
            if (abs(v) > mx) mx = abs(v)
        }
        return mx
    }

    // ───── 应用 ─────
    // 把补偿层和归零后的曲线写进设置，并应用到系统 EQ
    private fun applyCalibration() {
        // Does nothing until a sweep has succeeded on this screen.
        if (!measuredOnce) return
        val prefs = getSharedPreferences(PREF, MODE_PRIVATE)
        // Makeup and bands are zeroed before exporting, so the stored curve is flat and only the
        // baseline carries the correction.
        AudioCore.eq.setMakeup(0.0)
        AudioCore.eq.resetBands()               // 应用时曲线再归零一次
        // All keys go through one editor. apply() updates the in-memory preferences at once and
        // writes to disk in the background.
        prefs.edit()
            .putString(KEY_CAL_BASELINE, AudioCore.eq.exportBaseline())
            .putString(KEY_EQ, AudioCore.eq.export())    // 曲线存成 0dB
            .putFloat("preset_makeup", 0f)
            .putBoolean("curve_masked", false)
            .putBoolean(KEY_ROOM_CAL_DONE, true)
            .apply()
        applied = true
        // Unlike finishMeasure, this attaches the system EQ whenever tryAttach succeeds, not only
        // when it was active on entry.
        if (GlobalEq.tryAttach()) GlobalEq.apply(AudioCore.eq)
        setStatus(getString(R.string.room_cal_status_applied), 0xFF34D399.toInt())
        Toast.makeText(this, getString(R.string.room_cal_status_applied), Toast.LENGTH_SHORT).show()
        // The finish runs 320 ms later through the handler. If the activity is destroyed first,
        // onDestroy removes it.
        handler.postDelayed({ finish() }, 320)
    }

    // ───── 离开 ─────
    // 已应用直接退出；否则先确认，选「以后再说」时恢复进来时的补偿层、曲线和 makeup
    private fun confirmLeave() {
        // Once the calibration has been applied, leaving needs no confirmation.
        if (applied) { finish(); return }
        // The continue button has an empty handler, so the dialog just closes and the screen
        // stays, as it also does when the dialog is cancelled. The skip button restores the
        // snapshot, sets the done flag and closes the screen.
        val dlg = AlertDialog.Builder(this)
            .setTitle(getString(R.string.room_cal_title))
            .setMessage("还没应用本次校准。以后再说会保留原来的曲线，可随时在设置里重新测量。")
            .setPositiveButton("继续校准") { _, _ -> }
            .setNegativeButton(getString(R.string.room_cal_skip)) { _, _ ->
                restoreOriginal(); markDone(); finish()
            }
            .setCancelable(true)
            .create()
        dlg.window?.setBackgroundDrawableResource(R.drawable.bg_dialog)
        dlg.setOnShowListener {
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(0xFF22C55E.toInt())
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(0xFF9CA3AF.toInt())
        }
        dlg.show()
    }

    /**
     * Back goes through the same confirmation as the close button.
     */
    override fun onBackPressed() { confirmLeave() }

    // 恢复进来时的状态（补偿层 + 曲线 + makeup）
    private fun restoreOriginal() {
        // An empty snapshot string is skipped, leaving that part of the EQ as it currently is.
        if (originalBaseline.isNotEmpty()) AudioCore.eq.importBaseline(originalBaseline)
        if (originalCurve.isNotEmpty()) AudioCore.eq.import_(originalCurve)
        // Makeup is restored unconditionally, unlike the baseline and curve above.
        AudioCore.eq.setMakeup(originalMakeup)
        if (wasSystemEq && GlobalEq.tryAttach()) GlobalEq.apply(AudioCore.eq)   // 量的时候 EQ 离线了，回来时该在线的还在线
    }

    /**
     * Writes the same flag applyCalibration writes, so both the apply path and the skip path
     * record that calibration was handled.
     */
    private fun markDone() {
        // 只标记"决定过不再问"，曲线不碰
        getSharedPreferences(PREF, MODE_PRIVATE).edit()
            .putBoolean(KEY_ROOM_CAL_DONE, true).apply()
    }

    override fun onDestroy() {
        // Passing null removes every pending runnable on this handler, including the timeout and
        // the delayed finish.
        handler.removeCallbacksAndMessages(null)
        if (measuring) measurer.stop()
        super.onDestroy()
    }

    companion object {
        /**
         * PREF and KEY_ROOM_CAL_DONE are public; the other keys are private to this class.
         */
        const val PREF = "settings"
        private const val KEY_CAL_BASELINE = "cal_baseline"
        private const val KEY_EQ = "eq_curve"
        const val KEY_ROOM_CAL_DONE = "room_cal_done"
        private const val KEY_USER_PRESET = "user_preset"
        private const val KEY_MIC_SOURCE = "mic_source"
    }
}
