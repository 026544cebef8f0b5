package com.talnemex.libhud

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import io.reactivex.Single

object HudPlayer {

    const val REQUEST_CODE = 4711

    /** Emits whether the app may draw overlays; if not, opens the screen that grants it. */
    fun requestHudPermissionsIfNeeded(activity: Activity): Single<Boolean> = Single.fromCallable {
        Settings.canDrawOverlays(activity).also { granted ->
            if (!granted) activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.packageName)), REQUEST_CODE)
        }
    }
}
