/*
 * Getters reread api.server on every access, so setting it later, as the tests do for each run,
 * still takes effect.
 */
package com.example.projection_android_404.config

/** The server's addresses; the system property api.server points them elsewhere than this machine. */
object apiConfig {
    private val SERVER get() = System.getProperty("api.server", "http://127.0.0.1:8080")
    val API_DEVICENO get() = "$SERVER/api/device/check"
    val API_ACCOUNT_LOGIN get() = "$SERVER/api/account/login"
}
