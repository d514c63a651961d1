/*
 * Lets callers such as parseJsonData toast from any thread. The reposted call runs on the main
 * looper, so it takes the direct branch.
 */
package com.example.projection_android_404.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

object SafeToast {
    // 任意线程可调用，非主线程时切到主线程
    fun show(context: Context, text: String) {
        if (Looper.myLooper() == Looper.getMainLooper()) Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        else Handler(Looper.getMainLooper()).post { show(context, text) }
    }
}
