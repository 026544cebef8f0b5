/*
 * Builds the settings screen from a preferences XML resource and adjusts it when the fragment is
 * created. The language entry is removed when the acceptable-locales array is empty. The
 * find-my-remote entry is removed at once and put back on the UI thread only if the cached device
 * list has a device whose remote_supported is true. The background-playing switch mirrors a stored
 * boolean under BACKGROUND_PLAYING. When the host activity reports overlay permission, the
 * fragment asks HudPlayer for HUD permissions and writes the answer to both the store and the
 * switch.
 */
package com.talnemex.fragment

import android.content.Context
import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.preference.TwoStatePreference
import com.talnemex.activity.SettingsActivity
import com.talnemex.cache.DevicesCache
import com.talnemex.kotlin.extensions.rx.subscribeBy
import com.talnemex.libcommonutils.PreferenceUtil
import com.talnemex.libcommonutils.ThreadUtils
import com.talnemex.libhud.HudPlayer
import com.talnemex.smartphone.R

class SettingsFragment : PreferenceFragment(), SettingsActivity.OverlayPermissionCallback {

    private var backgroundPlaying: TwoStatePreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)

        hideLanguagePreferenceIfNeeded()
        hideFindMyRemotePreferenceIfNeeded()

        activity.run {
            backgroundPlaying = findPreference(resources.getString(R.string.background_playing))
                    as TwoStatePreference?

            backgroundPlaying?.apply {
                // The switch starts from the stored value and shows off when nothing has been
                // stored yet.
                isChecked = PreferenceUtil.getBool(BACKGROUND_PLAYING, false)
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                    PreferenceUtil.putBool(BACKGROUND_PLAYING, newValue as Boolean)
                    // Returning true lets the switch take the new value after it has been
                    // persisted, so the screen and the store stay in step.
                    true
                }
            }
        }
    }

    private fun hideLanguagePreferenceIfNeeded() {
        activity?.run {
            val languagePreference = findPreference(resources.getString(R.string
                    .select_language))

            if (!SettingsFragment.hasAcceptableLocales(this))
                // The entry is dropped when the locales array is empty, so a build with no choices
                // never shows a language picker.
                preferenceScreen.removePreference(languagePreference)
        }
    }

    private fun hideFindMyRemotePreferenceIfNeeded() {
        activity?.run {
            val findMyRemote = findPreference(resources.getString(R.string.find_my_remote))
            if(findMyRemote != null) {
                // Removed first so the entry stays hidden while the device list loads, and for
                // good if no device supports a remote.
                preferenceScreen.removePreference(findMyRemote)
                DevicesCache.get()
                        .subscribeBy() {devices ->
                            if(devices?.data.orEmpty().any {it.device.remote_supported == true})
                                // The re-add is posted to the UI thread, so the screen is changed
                                // there whichever thread delivers the device list.
                                ThreadUtils.postOnUiThread {
                                    preferenceScreen.addPreference(findMyRemote)
                                }

                        }
            }
        }
    }

    override fun onOverlayPermissionGranted() {
        backgroundPlaying?.run {

            HudPlayer.requestHudPermissionsIfNeeded(activity)
                    .subscribeBy { hasPermissions ->
                        PreferenceUtil.putBool(BACKGROUND_PLAYING, hasPermissions)
                        // The switch is set to the permission result, so a refusal turns it back
                        // off as well as storing false.
                        isChecked = hasPermissions
                    }
        }
    }

    companion object {
        const val BACKGROUND_PLAYING = "background_playing"

        /**
         * Both null and empty give false; getAcceptableLocales already turns an empty array into
         * null.
         */
        fun hasAcceptableLocales(context: Context): Boolean =
                getAcceptableLocales(context)?.isNotEmpty() ?: false

        /**
         * Gives null rather than an empty list when the array has no items.
         */
        fun getAcceptableLocales(context: Context): List<String>? =
                context.resources.getStringArray(R.array.acceptable_locales)
                        ?.takeIf { it.isNotEmpty() }?.toList()
    }
}
