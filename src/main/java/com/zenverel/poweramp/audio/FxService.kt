/*
 * Foreground keep-alive service: shows a plain ongoing notification on its own channel and keeps
 * AudioCore.engine running while it lives; the engine stops when the service is destroyed.
 */
package com.zenverel.poweramp.audio

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.zenverel.poweramp.R

/**
 * 前台保活服务：常驻通知 + 音频链路。
 */
class FxService : Service() {

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.state_run))
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else startForeground(NOTIFY_ID, n)
        AudioCore.engine.start()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 没有录音权限时第一次起不来；权限给了之后再次 startKeepAlive 会走到这里
        AudioCore.engine.start()
        return START_STICKY
    }

    override fun onDestroy() {
        AudioCore.engine.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "fx_keepalive"
        private const val NOTIFY_ID = 1

        fun startKeepAlive(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, FxService::class.java))
        }
    }
}
