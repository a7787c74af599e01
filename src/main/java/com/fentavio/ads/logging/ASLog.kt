/*
 * Writes debug and error messages to the Android log under one fixed tag.
 */
package com.fentavio.ads.logging

import android.util.Log

object ASLog {
    private const val TAG = "ASAdSDK"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
