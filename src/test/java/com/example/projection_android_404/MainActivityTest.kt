/*
 * Drives MainActivity under Robolectric against a MockWebServer, which answers the device check
 * and the login in the order the replies were queued. Each test queues replies, starts the
 * activity, switches connectivity with setNetwork and pumps the paused main looper. It then reads
 * the device text, the latest toast, the WebView's URL and the stored token. Requests taken back
 * from the server check paths and form bodies, and a quiet window after looper time has advanced
 * shows that polling has stopped.
 */
package com.example.projection_android_404

import android.os.Build
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.example.projection_android_404.utils.PreferenceManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = MockWebServer()
    private val address = "http://127.0.0.1/page?room=1"
    private val preferences get() = PreferenceManager.getInstance(RuntimeEnvironment.getApplication())
    private lateinit var controller: ActivityController<MainActivity>
    private val device: TextView get() = controller.get().findViewById<TextView>(R.id.device)
    private val webView: WebView get() = controller.get().findViewById<WebView>(R.id.webView)

    @Before
    fun setUp() {
        server.start()
        // apiConfig rereads this property for every URL. Pointing it at the mock server's root
        // before start sends both API paths there.
        System.setProperty("api.server", server.url("/api").toString().removeSuffix("/api"))
        setAndroidId("box-1")
    }

    @After
    fun tearDown() = server.shutdown()

    private fun answer(json: String) = server.enqueue(MockResponse().setBody(json))
    private fun data(json: String) = answer("""{"code":200,"msg":"ok","data":$json}""")
    private fun registered() = data("""{"projectionbox_link_address":"$address","tag":"hall"}""")
    /**
     * Builds header.payload.signature with exp set expiresIn seconds from now, URL-safe and
     * without line breaks, as isTokenValid decodes it. A negative value gives a token that has
     * already expired.
     */
    private fun token(expiresIn: Long) = "e30." + Base64.encodeToString(
        """{"exp":${System.currentTimeMillis() / 1000 + expiresIn}}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP
    ) + ".s"

    private fun start() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        setNetwork(true)
    }

    /** Runs the main looper (10 s of its time) while the worker threads answer, until done(). */
    private fun waitFor(done: () -> Boolean) {
        // The real sleep lets OkHttp's threads and the server reply. idleFor advances the paused
        // looper's clock so that posted results and delayed polls run. If done() never turns true,
        // this just returns and the caller's assertion reports the failure.
        repeat(500) {
            if (done()) return
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /** Answers the device check and then each login with the next token; returns the requests. */
    private fun loggedIn(vararg tokens: String): List<RecordedRequest> {
        // The server answers in queue order, so the device-check reply must be queued before the
        // logins.
        registered()
        tokens.forEach { data("""{"token":"$it"}""") }
        start()
        // The token is joined with & because the address already carries a query.
        waitFor { shadowOf(webView).lastLoadedUrl == "$address&token=${tokens.last()}" }
        assertEquals("$address&token=${tokens.last()}", shadowOf(webView).lastLoadedUrl)
        return List(server.requestCount) { server.takeRequest() }
    }

    /**
     * Waits 300 ms of real time; null means no further request reached the server.
     */
    private fun assertNoMoreRequests() = assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

    @Test
    fun startScreenShowsVersionAndIdClearsPreferencesAndEnablesJavaScript() {
        // Storing a stale token before start lets the null check below show that startup clears
        // preferences.
        preferences.putString("token", "old")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals("系统版本 ${Build.VERSION.RELEASE} 设备 ID: box-1 ", device.text.toString())
        assertNull(preferences.getString("token"))
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun connectingStartsDevicePollingAndDisconnectingStopsIt() {
        answer("""{"code":404,"msg":"无此设备"}""")
        start()
        val request = server.takeRequest()
        assertEquals("/api/device/check" to "device_no=box-1", request.path to request.body.readUtf8())
        waitFor { device.text.startsWith("设备未注册") }
        setNetwork(false)
        assertEquals("网络已断开", ShadowToast.getTextOfLatestToast())
        assertEquals("！【网络断开】请检查网络连接\n设备 ID: box-1", device.text.toString())
        // Ten seconds of looper time would let any still-scheduled poll fire, and none may reach
        // the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNoMoreRequests()
    }

    @Test
    fun registeredDeviceLogsInWithItsTagAndLoadsThePageWithTheToken() {
        val token = token(3600)
        registered()
        data("{}") // a first login without a token goes back to the device check, which logs in again
        val login = loggedIn(token).last()
        assertEquals("/api/account/login" to "tag=hall", login.path to login.body.readUtf8())
        assertEquals(token, preferences.getString("token"))
        assertEquals(View.GONE, device.visibility)
    }

    @Test
    fun pageLoadErrorShowsFailureMessage() {
        loggedIn(token(3600))
        // Calls the client's four-argument error callback directly, with error code -2, as a
        // failed page load would; idle then runs whatever it posted.
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "down", address)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, device.visibility)
        assertEquals("页面加载失败，请联系管理员。\n设备ID：box-1", device.text.toString())
    }

    @Test
    fun exitClearsTokenAndStopsReceiverAndPolling() {
        loggedIn(token(3600))
        controller.pause().stop().destroy()
        assertNull(preferences.getString("token"))
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.isEmpty())
        // Two minutes of looper time cover any delayed work left scheduled, and nothing may be
        // sent after destroy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertNoMoreRequests()
    }

    @Test
    fun deviceCheckShowsTheFirstFailingCheckAndPollsOn() {
        // One reply is used per poll, in order: HTTP 500 makes postSync return blank, then a 404
        // with a message, data without an address, a non-http address that isValidHttpUrl rejects,
        // and an address with no tag.
        server.enqueue(MockResponse().setResponseCode(500).setBody("down"))
        answer("""{"code":404,"msg":"无此设备"}""")
        data("{}")
        data("""{"projectionbox_link_address":"ftp://127.0.0.1/page"}""")
        data("""{"projectionbox_link_address":"$address"}""")
        start()
        // The last three entries still expect the 404 message as the latest toast, since
        // parseJsonData toasts only on a non-200 code.
        listOf(
            "设备检测失败：服务器无响应\n设备ID：box-1" to "请检查网络或稍后重试",
            "设备未注册请联系管理员 设备ID：box-1" to "无此设备",
            "设备未配置地址请联系管理员 设备ID：box-1" to "无此设备",
            "非法地址链接请联系管理员 设备ID：box-1" to "无此设备",
            "请联系管理员设置安装位置 设备ID：box-1" to "无此设备",
        ).forEach { (text, toast) ->
            waitFor { device.text.toString() == text }
            assertEquals(text to toast, device.text.toString() to ShadowToast.getTextOfLatestToast())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        }
    }

    @Test
    fun expiredTokenIsReplacedAndValidTokenIsKept() {
        val fresh = token(3600)
        // The first login returns a token that expired ten seconds ago, so loggedIn finishes only
        // after a second login brings the fresh one.
        loggedIn(token(-10), fresh)
        assertEquals(fresh, preferences.getString("token"))
        // While the token is valid, 61 s of looper time must pass without another check or login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertNoMoreRequests()
    }
}
