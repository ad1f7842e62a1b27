package com.zenverel.poweramp.net

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

/**
 * 版本检查:从官网首页拉 app-version 标记。
 */
object UpdateChecker {

    /** 官网首页。改站地址就只改这一处。 */
    const val PAGE_URL = ""

    /** 拿到的官网版本。name 为空时本地按 code 现拼。 */
    data class Remote(val code: Int, val name: String)

    private const val TIMEOUT_MS = 8_000
    private const val MAX_BYTES = 409_600

    /** 注意:整个请求在后台线程,且绝不让异常冒到 UI 来。无网、被墙、解析不出来都当"没拿到"处理。 */
    fun fetch(onResult: (Remote?) -> Unit) {
        Thread {
            val r = try { load() } catch (_: Throwable) { null }
            Handler(Looper.getMainLooper()).post { onResult(r) }
        }.apply { isDaemon = true; name = "update-check" }.start()
    }

    private fun load(): Remote? {
        val conn = URL("$PAGE_URL${System.currentTimeMillis()}").openConnection() as HttpURLConnection
        conn.apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            instanceFollowRedirects = true
            requestMethod = "GET"
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) PowerAmpEQ-VersionCheck")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Accept", "text/html,*/*")
        }
        try {
            if (conn.responseCode !in 200..299) return null
            val html = StringBuilder(8 * 1024)
            conn.inputStream.bufferedReader().useLines { lines ->
                for (l in lines) {
                    html.append(l).append('\n')
                    // 卡个上限防炸内存
                    if (html.length > MAX_BYTES) break
                }
            }
            return parse(html.toString())
        } finally {
            try { conn.disconnect() } catch (_: Throwable) {}
        }
    }

    /** 从 HTML 里抠 <meta name="app-version" content="..."> 。属性顺序随便写,single/double 引号都吃。 */
    fun parse(html: String): Remote? {
        val code = metaContent(html, "app-version")?.trim()?.toIntOrNull() ?: return null
        val name = metaContent(html, "app-version-name")?.trim().orEmpty()
        return Remote(code, name.ifEmpty { code.toString() })
    }

    private fun metaContent(html: String, key: String): String? {
        // name 在前
        Regex("""<meta[^>]*name\s*=\s*["']${Regex.escape(key)}["'][^>]*content\s*=\s*["']([^"']*)""",
            RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.let { return it }
        // content 在前
        Regex("""<meta[^>]*content\s*=\s*["']([^"']*)["'][^>]*name\s*=\s*["']${Regex.escape(key)}""",
            RegexOption.IGNORE_CASE).find(html)?.groupValues?.get(1)?.let { return it }
        return null
    }
}
