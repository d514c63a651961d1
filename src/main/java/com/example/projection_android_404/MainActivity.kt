/*
 * Shows this device's ID and Android version, and polls a device-check endpoint every 5 seconds
 * while the network is up. Once the reply carries a usable link address and a tag, it stops
 * polling, logs in with the tag for a token and loads the address with the token appended in the
 * WebView. It then repeats the login check every 60 seconds. Two main-looper handlers drive the
 * two polls, and network calls run on new threads that post results back with runOnUiThread.
 * androidId, the preference store and tokenRunnable are shared across these steps.
 */
package com.example.projection_android_404

import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.projection_android_404.config.apiConfig
import com.example.projection_android_404.utils.DeviceSetting
import com.example.projection_android_404.utils.HttpClient
import com.example.projection_android_404.utils.NetworkChangeReceiver
import com.example.projection_android_404.utils.PreferenceManager
import com.example.projection_android_404.utils.SafeToast
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Used both as the Log tag and as a prefix on println output, so all of this activity's logs
     * can be filtered by one string.
     */
    private var MARKER = "MARKER"
    private lateinit var androidId: String
    private lateinit var preferenceManager: PreferenceManager
    private lateinit var networkReceiver: NetworkChangeReceiver
    private lateinit var webView: WebView
    private lateinit var device: TextView
    /**
     * handler drives only device polling and tokenCheckHandler drives only token polling, so each
     * chain can be removed without touching the other.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val tokenCheckHandler = Handler(Looper.getMainLooper())
    /**
     * Stays null until the first successful login, and retryFirstLogin reads that null to know it
     * must restart device polling itself.
     */
    private var tokenRunnable: Runnable? = null

    /**
     * checkDevice only starts a thread and returns, so the next run is queued 5 seconds after the
     * request starts, not after it finishes.
     */
    private val checkDeviceRunnable = object : Runnable {
        override fun run() {
            checkDevice() // 判断设备是否注册 有对应地址
            handler.postDelayed(this, 5000) // 每 5 秒执行一次
        }
    }

    /**
     * initView must run before networkCheck because the receiver callback writes to device and
     * reads androidId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        initView()
        networkCheck()
    }

    private fun initView() {
        var deviceSetting = DeviceSetting(this)
        androidId= deviceSetting.getDeviceUniqueId()
        var androidVersion=deviceSetting.getAndroidVersion()
        // The store is cleared just below on every creation, and again in onDestroy, which drops
        // any token saved by getToken.
        preferenceManager = PreferenceManager.getInstance(this)
        webView = findViewById(R.id.webView)
        device = findViewById(R.id.device)
        device.text = "系统版本 $androidVersion 设备 ID: $androidId "
        println("$MARKER 系统 :Android ID: $androidId 系统版本 $androidVersion")
        // 清空缓存
        preferenceManager.clear();
        // 只启用 JavaScript
        webView.getSettings().setJavaScriptEnabled(true)
        // 性能优化 在视图展示前预先加载 Web 内容
        WebView(this).destroy()
    }

    //网络检测
    private fun networkCheck() {
        // 注册广播接收器
        val intentFilter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // 创建网络变化广播接收器
        networkReceiver = NetworkChangeReceiver { isConnected ->
            if (isConnected) {
                println("$MARKER 网络已连接")
                // Device polling starts from the connected callback (a failed first login starts
                // it again), and disconnecting removes it; one chain runs, so a pending run goes.
                handler.removeCallbacks(checkDeviceRunnable)
                // The removal comes first so a reconnect while a run is still queued leaves a
                // single chain, and post starts the first check at once.
                handler.post(checkDeviceRunnable)
            } else {
                println("$MARKER 网络断开")
                SafeToast.show(this, "网络已断开")
                device.text = "！【网络断开】请检查网络连接\n设备 ID: $androidId"
                // Only device polling stops here; a token chain on tokenCheckHandler keeps
                // running, and a request thread already started still finishes and may change the
                // text.
                handler.removeCallbacks(checkDeviceRunnable)
                runOnUiThread {
                    device.visibility = View.VISIBLE
                    device.text = "！【网络断开】请检查网络连接\n设备 ID: $androidId"
                }
            }
        }
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver is also handed the current
        // state at registration, which is what can start the first poll.
        registerReceiver(networkReceiver, intentFilter)
    }

    // 每5秒检测设备
    private fun checkDevice() {
        Thread {
            try {
                // 1. 构建应用层协议的表单数据
                val formBody = HttpClient.buildFormBody(mapOf("device_no" to androidId))

                // 2. 发送设备检测请求
                val response = HttpClient.postSync(
                    url = apiConfig.API_DEVICENO,
                    formBody = formBody,
                    context = this@MainActivity
                )

                // 3. 处理空响应（网络错误或服务器无数据）
                if (response.isBlank()) {
                    // The chain has already been rescheduled, so after this message the device is
                    // checked again in 5 seconds.
                    runOnUiThread {
                        device.visibility = View.VISIBLE
                        device.text = "设备检测失败：服务器无响应\n设备ID：$androidId"
                        SafeToast.show(this@MainActivity, "请检查网络或稍后重试")
                    }
                    return@Thread
                }

                // 4. 解析响应数据
                val data: JSONObject? = HttpClient.parseJsonData(this@MainActivity, response)
                // 5. 解析成功回到主线程，更新 UI
                runOnUiThread {
                    // 提取数据
                    val address = data?.optString("projectionbox_link_address") ?: ""
                    // optString returns an empty string for a missing key, so the elvis fallbacks
                    // only matter when data itself is null.
                    val tag = data?.optString("tag") ?: ""
                    // 根据不同条件生成提示文本
                    val restext = when {
                        data == null -> "设备未注册请联系管理员 设备ID：${androidId}"
                        address.isBlank() -> "设备未配置地址请联系管理员 设备ID：${androidId}"
                        !HttpClient.isValidHttpUrl(address) -> "非法地址链接请联系管理员 设备ID：${androidId}"
                        tag.isBlank() -> "请联系管理员设置安装位置 设备ID：${androidId}"
                        else -> null // 无错误，配置正常
                    }
                    // 统一更新 UI
                    if (restext != null) {
                        device.text = restext
                    } else {
                        println("${MARKER} checkDevice ${data}")
                        // Device polling stops only once all four checks pass; a failed first login
                        // starts it again.
                        handler.removeCallbacks(checkDeviceRunnable)
                        // Hiding the status text uncovers the WebView once it loads.
                        device.visibility = View.GONE
                        // 获取 token
                        getToken(tag, address)
                        // getToken works on its own thread, so this logs the token state from
                        // before the login it just started.
                        println("${MARKER} isTokenValid${HttpClient.isTokenValid(this@MainActivity)}")
                    }
                }
            } catch (e: Exception) {
                println("${MARKER} checkDevice${e}")
            }
        }.start()
    }


    // 在 checkDevice 中获取登录后的 token
    private fun getToken(tag: String, address: String) {
        // Called once from checkDevice and then every 60 seconds by the token poll. It sends a
        // request only when isTokenValid reports false, and it leaves a page that is already
        // loaded alone when the token is still valid.
        Thread {
            try {
                // 1未登录 或 token已过期 → 立即重新获取
                if (!HttpClient.isTokenValid(this@MainActivity)) {
                    Log.d(MARKER, "getToken: token 无效，尝试重新获取")

                    val formBody = HttpClient.buildFormBody(mapOf("tag" to tag))
                    val response = HttpClient.postSync(
                        apiConfig.API_ACCOUNT_LOGIN,
                        formBody,
                        this@MainActivity
                    )
                    // 处理空响应（网络错误或服务器无数据）
                    if (response.isBlank()) {
                        runOnUiThread {
                            device.visibility = View.VISIBLE
                            device.text = "设备检测失败：服务器无响应\n设备ID：$androidId"
                            SafeToast.show(this@MainActivity, "请检查网络或稍后重试")
                        }
                        // Each failure path below hands control to retryFirstLogin, so device
                        // polling comes back only if no login has succeeded yet.
                        retryFirstLogin()
                        return@Thread
                    }
                    val data = HttpClient.parseJsonData(this@MainActivity, response)
                    if (data == null) {
                        Log.e(MARKER, "getToken: 登录接口返回无效数据，跳过本次获取")
                        retryFirstLogin()
                        return@Thread
                    }

                    // Passing an empty default means a missing or empty token both land in the
                    // blank check below.
                    val token = data.optString("token", "")
                    if (token.isBlank()) {
                        Log.e(MARKER, "getToken: 未获取到 token，请检查服务器返回")
                        retryFirstLogin()
                        return@Thread
                    }

                    preferenceManager.putString("token", token)
                    Log.d(MARKER, "getToken: 成功获取 token")
                    // token 获取成功，立即在 UI 线程加载页面
                    val url = "$address&token=$token"
                    runOnUiThread {
                        setWebViewUrl(url)
                        // 启动定期检查机制
                        tokenRunnable?.let { tokenCheckHandler.removeCallbacks(it) }
                        // The old chain is removed first so each new login leaves exactly one
                        // 60-second poll running.
                        startTokenPolling(tag, address)
                    }
                } else {
                    Log.d(MARKER, "getToken: token 有效，无需重新获取")
                }
            } catch (e: Exception) {
                Log.e(MARKER, "getToken: 异常 -> ${e.message}")
            }
        }.start()
    }

    // Until a login has started token polling, a failed login hands back to device polling, which
    // checks again and logs in again 5 seconds later.
    private fun retryFirstLogin() = runOnUiThread {
        // The isDestroyed check keeps a late failure from re-posting device polling after
        // onDestroy has removed it.
        if (tokenRunnable == null && !isDestroyed) {
            handler.removeCallbacks(checkDeviceRunnable)
            handler.postDelayed(checkDeviceRunnable, 5000)
        }
    }

    // 定时轮询token
    private fun startTokenPolling(tag: String, address: String) {
        tokenRunnable = object : Runnable {
            override fun run() {
                getToken(tag, address)
                // The next run is queued right after getToken starts its thread, so the period
                // does not include request time.
                tokenCheckHandler.postDelayed(this, 60_000)
            }
        }
        // post runs the first check at once, so getToken runs again right after the login that
        // started this chain.
        tokenCheckHandler.post(tokenRunnable!!)
    }

    private fun setWebViewUrl(url: String) {
        Log.d(MARKER, "setWebViewUrl: $url")
        // The URL includes the token, so a fresh token makes it differ and forces a reload, while
        // an unchanged one is skipped.
        if (webView.url == url) {
            Log.d(MARKER, "setWebViewUrl: 已经加载相同URL，跳过")
            return
        }
        webView.visibility = View.VISIBLE
        // Android 8.0 (API 26) 以下使用软件渲染层
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        val settings = webView.settings
        // 基础设置
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.allowFileAccess = false
        settings.loadsImagesAutomatically = true
        // Android 5.0 (API 21) 以上才设置混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Remote debugging of page contents is switched on only in builds whose manifest marks
            // the app debuggable.
            WebView.setWebContentsDebuggingEnabled(
                (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            )
        }
        // 错误监听
        webView.webViewClient = object : WebViewClient() {
            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Log.e(MARKER, "WebView 加载失败: $description ($failingUrl)")
                // Any load failure shows the status text over the page with the device ID, which
                // stays until a later device check changes it.
                runOnUiThread {
                    device.visibility = View.VISIBLE
                    device.text = "页面加载失败，请联系管理员。\n设备ID：$androidId"
                }
            }
        }

        // 延迟 500ms 加载页面
        webView.postDelayed({
            Log.d(MARKER, "loadUrl -> $url")
            webView.loadUrl(url)
        }, 500)
    }



   override fun onDestroy() {
        super.onDestroy()
        println("${MARKER} 设备退出")
        // Clearing here, together with the clear in initView, means a token never outlives one run
        // of the activity.
        preferenceManager.clear()
        unregisterReceiver(networkReceiver)
        // 移除定时任务
        tokenRunnable?.let { tokenCheckHandler.removeCallbacks(it) }
        // Removing both chains stops further scheduling, but threads already running still
        // complete. retryFirstLogin's isDestroyed check keeps them from re-arming polling.
        handler.removeCallbacks(checkDeviceRunnable)
    }
}
