/*
 * Reads the ANDROID_ID secure setting afresh on each call, and gives the Android release string.
 */
package com.example.projection_android_404.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

class DeviceSetting(private val context: Context) {
    fun getDeviceUniqueId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    fun getAndroidVersion(): String = Build.VERSION.RELEASE
}
