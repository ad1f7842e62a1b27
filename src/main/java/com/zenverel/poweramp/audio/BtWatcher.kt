/*
 * Decides whether a target Bluetooth device is present by gathering names from connected profile
 * devices and from Bluetooth audio outputs, then matching them after normalization. Broadcasts
 * call refresh, which always notifies. A main-thread poll notifies only when the match result
 * flips. Both paths share the last-state fields through evaluate and deliver onGate on the main
 * looper. register starts both paths and unregister stops them.
 */
package com.zenverel.poweramp.audio

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Watches Bluetooth state and the current audio output and reports through
 * onGate whether a target device is connected, whenever that state changes
 * (or on an explicit refresh).
 */
class BtWatcher(private val context: Context) {

    interface Listener {
        /**
         * deviceName is the first collected name, which need not be the one that matched;
         * permissionBlocked is true only on API 31+ without BLUETOOTH_CONNECT.
         */
        fun onGate(matched: Boolean, deviceName: String?, allNames: List<String>, permissionBlocked: Boolean)
    }

    companion object {
        private const val POLL_MS = 1200L
        /**
         * Compared with normalized names, so entries must be lowercase letters and digits to ever
         * match.
         */
        val TARGET_NAMES = setOf("chenkeji", "1234", "bt401iismaudio")
    }

    var listener: Listener? = null
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null until the first evaluation, so the first poll always counts as a change and notifies.
     */
    private var lastMatched: Boolean? = null
    private var lastName: String? = null
    private var lastNames: List<String> = emptyList()
    private var polling = false

    private val receiver = object : BroadcastReceiver() {
        // The intent's contents are ignored; every subscribed action triggers a full refresh.
        override fun onReceive(c: Context, intent: Intent) = refresh()
    }

    fun register() {
        val f = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)
            addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")
            addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
            addAction("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED")
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
            addAction(Intent.ACTION_HEADSET_PLUG)
        }
        // A registration failure is swallowed, so polling still starts and becomes the only source
        // of updates.
        runCatching { ContextCompat.registerReceiver(context, receiver, f, ContextCompat.RECEIVER_NOT_EXPORTED) }
        // Besides the broadcasts, poll the live connected-device + audio-route state too.
        polling = true
        main.post(pollRunnable)
    }

    fun unregister() {
        polling = false
        main.removeCallbacks(pollRunnable)
        runCatching { context.unregisterReceiver(receiver) }
    }

    private val pollRunnable = object : Runnable {
        override fun run() {
            if (!polling) return
            // The state is copied into locals before posting, so a later evaluation cannot change
            // what the listener receives.
            if (evaluate(false) != null) {
                val m = lastMatched == true
                val n = lastName
                val all = lastNames
                val blocked = permissionBlocked()
                main.post { listener?.onGate(m, n, all, blocked) }
            }
            main.postDelayed(this, POLL_MS)
        }
    }

    fun refresh() {
        // Unlike the poll, this forces evaluation and notifies even when nothing changed.
        evaluate(true)
        val m = lastMatched == true
        val n = lastName
        val all = lastNames
        val blocked = permissionBlocked()
        main.post { listener?.onGate(m, n, all, blocked) }
    }

    /** Returns the (possibly new) match state, or null if unchanged (when !force). */
    private fun evaluate(force: Boolean): Boolean? {
        val names = collectNames()
        lastNames = names
        val matched = names.any { looseMatch(it) }
        // Names and first name are updated before the early return, so they stay current when the
        // match result is unchanged.
        lastName = names.firstOrNull()
        if (!force && matched == lastMatched) return null
        lastMatched = matched
        return matched
    }

    /** Loose match: ignore case, spaces, hyphens, underscores, and stray control
     *  characters (e.g. a literal "\r"); exact normalized name must match. */
    private fun looseMatch(name: String): Boolean {
        // For example, "BT401-IISM Audio" lowercases and filters to "bt401iismaudio", which equals
        // a target.
        val n = normalize(name)
        return TARGET_NAMES.any { it == n }
    }

    /**
     * The two-character backslash sequences are removed first; otherwise the filter would drop
     * only the backslash and leave a stray r, n or t joined to the name.
     */
    private fun normalize(name: String) =
        name.lowercase()
            .replace("\\r", "").replace("\\n", "").replace("\\t", "")
            .filter { it.isLetterOrDigit() }

    /** Strip literal escape sequences and surrounding whitespace from a device name. */
    private fun cleanName(name: String) =
        name.replace("\\r", "").replace("\\n", "").replace("\\t", "").trim()

    /** Names of connected Bluetooth devices and of Bluetooth audio outputs
     *  (including their bonded-device names), cleaned and de-duplicated. */
    private fun collectNames(): List<String> {
        val out = ArrayList<String>()
        val btm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = btm?.adapter
        if (btm != null && adapter != null) {
            for (profile in listOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET,
                BluetoothProfile.GATT, BluetoothProfile.GATT_SERVER)) {
                // Each profile is queried separately so that one throwing query does not skip the
                // others; unreadable or blank names are dropped.
                runCatching {
                    for (d in btm.getConnectedDevices(profile)) {
                        runCatching { d.name }.getOrNull()
                            ?.takeIf { it.isNotBlank() }?.let { out.add(cleanName(it)) }
                    }
                }
            }
        }
        val am = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        am?.let { a ->
            runCatching {
                // Each Bluetooth output can add two names, its product name and the bonded name
                // found by its address.
                a.getDevices(AudioManager.GET_DEVICES_OUTPUTS).filter { isBluetoothOut(it) }.forEach { dev ->
                    runCatching { dev.productName?.toString() }.getOrNull()
                        ?.takeIf { it.isNotBlank() }?.let { out.add(cleanName(it)) }
                    runCatching { dev.address }.getOrNull()?.let { findBondedName(btm, it) }
                        ?.let { out.add(cleanName(it)) }
                }
            }
        }
        // Connected-profile names come first, so they win as lastName; distinct keeps the first of
        // each duplicate.
        return out.distinct()
    }

    /**
     * The BLE headset and speaker types are checked only on API 31 and later.
     */
    private fun isBluetoothOut(info: AudioDeviceInfo): Boolean = when (info.type) {
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> true
        else -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            (info.type == AudioDeviceInfo.TYPE_BLE_HEADSET || info.type == AudioDeviceInfo.TYPE_BLE_SPEAKER)
    }

    private fun findBondedName(btm: BluetoothManager?, address: String): String? {
        return runCatching {
            // Returns null when the manager, adapter or bonded set is missing, or when no address
            // matches.
            btm?.adapter?.bondedDevices?.firstOrNull {
                runCatching { it.address == address }.getOrElse { false }
            }?.name
        }.getOrNull()
    }

    fun permissionBlocked(): Boolean {
        // Before API 31 there is no runtime BLUETOOTH_CONNECT permission to lack.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) !=
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns false when the service or adapter is absent or the query throws.
     */
    fun adapterEnabled(): Boolean = runCatching {
        val btm = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        btm?.adapter?.isEnabled == true
    }.getOrDefault(false)
}
