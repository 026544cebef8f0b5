/*
 * Reads and writes boolean flags in the default shared preferences. init must run first, since the
 * lateinit store is set only there.
 */
package com.talnemex.libcommonutils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** The default shared preferences, the store that the preference screens write. */
object PreferenceUtil {

    private lateinit var preferences: SharedPreferences

    fun init(context: Context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun getBool(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    /**
     * apply writes to disk later, but getBool sees the new value at once.
     */
    fun putBool(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
}
