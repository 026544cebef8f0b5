/*
 * Shows SettingsFragment as the activity's whole content. When the system overlay settings screen
 * returns with the permission now held, it passes that result to the fragment.
 */
package com.talnemex.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import com.talnemex.fragment.SettingsFragment
import com.talnemex.libhud.HudPlayer

class SettingsActivity : Activity() {

    interface OverlayPermissionCallback {
        fun onOverlayPermissionGranted()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null)
            fragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result of HudPlayer's request counts, and only if overlays are now allowed. The
        // as? cast skips a content fragment that lacks the callback.
        if (requestCode == HudPlayer.REQUEST_CODE && Settings.canDrawOverlays(this))
            (fragmentManager.findFragmentById(android.R.id.content) as? OverlayPermissionCallback)
                    ?.onOverlayPermissionGranted()
    }
}
