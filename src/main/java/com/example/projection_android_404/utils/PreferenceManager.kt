/*
 * One process-wide instance wraps a private preferences file. It is made lazily, with
 * double-checked locking, from the application context. apply updates memory at once and writes to
 * disk later.
 */
package com.example.projection_android_404.utils

import android.content.Context

class PreferenceManager private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("projection", Context.MODE_PRIVATE)

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /**
     * A missing key gives null, and so does any key after clear.
     */
    fun getString(key: String): String? = prefs.getString(key, null)

    fun clear() = prefs.edit().clear().apply()

    companion object {
        @Volatile
        private var instance: PreferenceManager? = null

        fun getInstance(context: Context): PreferenceManager = instance ?: synchronized(this) {
            instance ?: PreferenceManager(context.applicationContext).also { instance = it }
        }
    }
}
