/*
 * Reports whether the device is offline, using one ConnectivityManager held by the companion
 * instance.
 */
package com.talnemex.libcommonutils.managers

import android.content.Context
import android.net.ConnectivityManager

class ConnectionManager private constructor(private val connectivityManager: ConnectivityManager) {

    /** True when no active network is connected. */
    val isOffline: Boolean
        get() = connectivityManager.activeNetworkInfo?.isConnected != true

    companion object {
        private lateinit var instance: ConnectionManager

        fun init(context: Context) {
            instance = ConnectionManager(context.getSystemService(ConnectivityManager::class.java)!!)
        }

        /**
         * Throws if init has not run yet, because instance is lateinit.
         */
        fun getInstance(): ConnectionManager = instance
    }
}
