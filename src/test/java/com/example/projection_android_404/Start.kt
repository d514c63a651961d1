/*
 * setAndroidId and setNetwork, at the end of this file, are shared with MainActivityTest.
 * setNetwork changes the shadow ConnectivityManager before it broadcasts, since
 * NetworkChangeReceiver reads the active network rather than the intent.
 */
package com.example.projection_android_404

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Not a test (mvn test leaves it out): starts MainActivity the way its users do, with Robolectric as
 * the device, and does the host's part only. It gives the device an ANDROID_ID (-Dstart.id), sends
 * the connectivity broadcast, runs the main looper in real time for -Dstart.seconds and prints the
 * `device` text, toasts and the WebView's loaded URL as they change.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        setAndroidId(System.getProperty("start.id", "box-1"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setNetwork(true)
        val device = activity.findViewById<TextView>(R.id.device)
        val webView = activity.findViewById<WebView>(R.id.webView)
        var lastText = ""
        var lastToasts = 0
        var lastUrl: String? = null
        // start.seconds is a whole number of seconds of wall-clock time.
        val end = System.currentTimeMillis() + System.getProperty("start.seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < end) {
            // Sleeping and idling the same 100 ms keeps looper time in step with wall time, so
            // delayed polls run at device pace.
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val text = device.text.toString()
            // The count is compared rather than the text, so a repeated identical toast still
            // prints.
            val toasts = ShadowToast.shownToastCount()
            val url = shadowOf(webView).lastLoadedUrl
            if (text != lastText) println("device: $text")
            if (toasts != lastToasts) println("toast: ${ShadowToast.getTextOfLatestToast()}")
            if (url != lastUrl) println("url: $url")
            lastText = text
            lastToasts = toasts
            lastUrl = url
        }
    }
}

/**
 * Robolectric's secure settings are writable, so DeviceSetting reads this id on its next call.
 */
fun setAndroidId(id: String) =
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, id)

/** What the system does when the network comes or goes: a new active network and CONNECTIVITY_ACTION. */
fun setNetwork(connected: Boolean) {
    val app = RuntimeEnvironment.getApplication()
    // Wi-Fi info that is CONNECTED and marked available makes isConnected true. null means no
    // active network, which the receiver reports as false.
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        if (connected) ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
        ) else null
    )
    app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    // Idling the main looper delivers the broadcast, so registered receivers have run by the time
    // this returns.
    shadowOf(Looper.getMainLooper()).idle()
}
