package com.zenverel.poweramp

import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class CommunityActivityTest {
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var server: Process

    @Before fun startStandIn() {
        server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/CommunityServer.java", "$port")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        waitFor { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    @After fun stopStandIn() { server.destroy() }

    private fun waitFor(ok: () -> Boolean) {
        val until = System.currentTimeMillis() + 30_000
        while (!ok()) {
            assertTrue("timed out", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    @Test fun aBadAddressAndAWrongPasswordAreRefusedAndAGoodLoginShowsTheFeed() {
        val a = Robolectric.buildActivity(CommunityActivity::class.java).setup().get()
        val dlg = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val address = shadowOf(dlg).view as EditText
        address.setText("127.0.0.1:$port")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("地址要以 http(s):// 开头", ShadowToast.getTextOfLatestToast())
        assertTrue(dlg.isShowing)
        address.setText("http://127.0.0.1:$port/")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dlg.isShowing)

        val root = a.window.decorView
        val (name, password) = views(root).filterIsInstance<EditText>()
        val login = views(root).filterIsInstance<Button>().first { it.text == "登录" }
        name.setText("demo"); password.setText("wrong")
        login.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "用户名或密码错误" }

        password.setText("poweramp")
        login.performClick()
        waitFor { views(root).filterIsInstance<ImageView>().let { iv -> iv.size == 3 && iv.count { it.drawable != null } == 2 } }
        val texts = views(root).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("demo", "管理员公告", "小陈", "阿杰")))
    }
}
