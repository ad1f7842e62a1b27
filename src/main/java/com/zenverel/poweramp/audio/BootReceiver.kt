/*
 * On boot-completed broadcasts, starts FxService's keep-alive using the application context; other
 * actions are ignored.
 */
package com.zenverel.poweramp.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 开机自启：BOOT_COMPLETED 后重起前台保活服务。
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            // Every throwable is caught, so a failed start cannot crash the receiver.
            try { FxService.startKeepAlive(context.applicationContext) } catch (_: Throwable) {}
        }
    }
}
