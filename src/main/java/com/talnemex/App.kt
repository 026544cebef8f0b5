/*
 * Process-wide setup: gives the preference store, connectivity helper and device cache their
 * context once, before any activity can call them.
 */
package com.talnemex

import android.app.Application
import com.talnemex.cache.DevicesCache
import com.talnemex.libcommonutils.PreferenceUtil
import com.talnemex.libcommonutils.managers.ConnectionManager

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        PreferenceUtil.init(this)
        ConnectionManager.init(this)
        DevicesCache.init(this)
    }
}
