package com.zenverel.poweramp.net

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** 社区后端客户端:登录态持久化 + 发请求回调到主线程 */
object CommunityApi {
    private const val PREF = "community"
    private const val K_BASE = "base"
    private const val K_TOKEN = "token"
    private const val K_NAME = "name"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun baseOf(ctx: Context): String = (prefs(ctx).getString(K_BASE, "") ?: "").trim()
    fun setBase(ctx: Context, url: String) {
        prefs(ctx).edit().putString(K_BASE, url.trim()).apply()
    }

    fun token(ctx: Context): String = prefs(ctx).getString(K_TOKEN, "") ?: ""
    fun name(ctx: Context): String = prefs(ctx).getString(K_NAME, "") ?: ""
    fun saveLogin(ctx: Context, token: String, name: String) {
        prefs(ctx).edit().putString(K_TOKEN, token).putString(K_NAME, name).apply()
    }
    fun logout(ctx: Context) {
        prefs(ctx).edit().remove(K_TOKEN).remove(K_NAME).apply()
    }

    /** POST JSON,回调在主线程;失败或非 2xx 回调 null */
    fun call(ctx: Context, path: String, body: JSONObject, cb: (JSONObject?) -> Unit) {
        val b = baseOf(ctx)
        if (b.isEmpty()) { cb(null); return }
        Thread {
            var res: JSONObject? = null
            runCatching {
                val c = (URL("$b/$path").openConnection() as HttpURLConnection).apply {
                    connectTimeout = 12_000
                    readTimeout = 25_000
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                }
                c.outputStream.use { it.write(body.toString().toByteArray()) }
                val code = c.responseCode
                val s = (if (code in 200..299) c.inputStream else c.errorStream)
                    ?.let { stream -> stream.bufferedReader().use { it.readText() } }.orEmpty()
                runCatching { c.disconnect() }
                res = if (code in 200..299) JSONObject(s) else null
            }
            Handler(Looper.getMainLooper()).post { cb(res) }
        }.apply { isDaemon = true }.start()
    }

    fun ok(res: JSONObject?): Boolean = res != null && res.optBoolean("", false)

    fun error(res: JSONObject?): String =
        res?.optString("error").orEmpty().ifEmpty { "网络不通，检查一下服务地址" }

    fun data(res: JSONObject?): JSONObject? = res?.optJSONObject("data")

    // ---- 图片:LRU 内存缓存(12MB)----
    private val cache = object : LruCache<String, Bitmap>(12 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun cached(url: String): Bitmap? = cache.get(url)

    fun loadImage(url: String, cb: (Bitmap?) -> Unit) {
        if (url.isEmpty()) { cb(null); return }
        cache.get(url)?.let { cb(it); return }
        Thread {
            var bmp: Bitmap? = null
            runCatching {
                val c = (URL(url).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 12_000
                    readTimeout = 20_000
                }
                val bytes = c.inputStream.use { it.readBytes() }
                runCatching { c.disconnect() }
                // 解码时降采样:缩略图别真按原尺寸解到内存里
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
                var sample = 1
                while (opts.outWidth / sample > 720) sample *= 2
                val options = BitmapFactory.Options().apply { inSampleSize = sample }
                bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            }
            bmp?.let { cache.put(url, it) }
            Handler(Looper.getMainLooper()).post { cb(bmp) }
        }.apply { isDaemon = true }.start()
    }
}
