package com.vallenex.tunnellwp.utils

import android.util.Log

/**
 * Writes the app's messages to Logcat under one tag.
 */
object Logger {
    private const val TAG = "TunnelLWP"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }

    fun e(msg: String, throwable: Throwable) {
        Log.e(TAG, msg, throwable)
    }
}
