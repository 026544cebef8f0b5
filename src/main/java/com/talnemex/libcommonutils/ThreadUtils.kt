/*
 * Runs blocks on the main thread through one Handler, created on first use.
 */
package com.talnemex.libcommonutils

import android.os.Handler
import android.os.Looper

object ThreadUtils {

    private val uiHandler by lazy { Handler(Looper.getMainLooper()) }

    fun postOnUiThread(block: () -> Unit) {
        uiHandler.post(block)
    }
}
