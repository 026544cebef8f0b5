/*
 * Runs SettingsActivity under Robolectric, with its device list served by a MockWebServer on a
 * fixed port. Each test opens the activity, which shows SettingsFragment and requests the device
 * list. It then checks which preferences appear and what the background playing toggle stores.
 * RxJava's io scheduler is replaced by a trampoline, so the fetch ends inside activity setup,
 * before any assertion; the replacement is undone after each test. Also covered: locale checks
 * against an empty array, the list being kept across opens, and the overlay permission flow.
 */
package com.talnemex

import android.content.ContextWrapper
import android.content.res.Resources
import android.preference.PreferenceFragment
import android.preference.TwoStatePreference
import android.provider.Settings
import com.talnemex.activity.SettingsActivity
import com.talnemex.fragment.SettingsFragment
import com.talnemex.libcommonutils.PreferenceUtil
import com.talnemex.libhud.HudPlayer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        // The trampoline runs DevicesCache's io-subscribed fetch on the calling thread, so it
        // completes during setup().
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        server.start(18080) // the port of devices_url
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Restores the default schedulers so the swap does not leak into other tests.
        RxJavaPlugins.reset()
    }

    /**
     * Queues one devices response, an empty list by default, then drives the activity through
     * setup() to a resumed, visible state.
     */
    private fun open(devices: MockResponse = MockResponse().setBody("{\"data\":[]}")): SettingsActivity {
        server.enqueue(devices)
        return Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    /**
     * The as cast throws, failing the test, if the content fragment is not a PreferenceFragment.
     */
    private val SettingsActivity.fragment
        get() = fragmentManager.findFragmentById(android.R.id.content) as PreferenceFragment

    private fun SettingsActivity.find(key: String) = fragment.findPreference(key)

    private val SettingsActivity.toggle get() = find("background_playing") as TwoStatePreference

    @Test
    fun opensWithToggleAndLanguageChoice() {
        val activity = open()
        assertNotNull(activity.find("background_playing"))
        assertNotNull(activity.find("select_language"))
    }

    @Test
    fun toggleFollowsStoredFlagAndStoresClicks() {
        val activity = open()
        val toggle = activity.toggle
        assertFalse(toggle.isChecked)
        // A click writes true under BACKGROUND_PLAYING, and a newly opened activity reads it back
        // as checked.
        toggle.performClick(activity.fragment.preferenceScreen)
        assertTrue(PreferenceUtil.getBool(SettingsFragment.BACKGROUND_PLAYING, false))
        assertTrue(toggle.isChecked)
        assertTrue(open().toggle.isChecked)
    }

    @Test
    fun noAcceptableLocalesWhenArrayIsEmpty() {
        val app = RuntimeEnvironment.getApplication()
        // Every getStringArray call on this context returns an empty array, whatever the id.
        val empty = object : ContextWrapper(app) {
            override fun getResources() = object : Resources(app.assets, app.resources.displayMetrics,
                    app.resources.configuration) {
                override fun getStringArray(id: Int) = arrayOf<String>()
            }
        }
        // With no locales listed, the fragment reports none acceptable, and its list getter gives
        // null rather than an empty list.
        assertFalse(SettingsFragment.hasAcceptableLocales(empty))
        assertNull(SettingsFragment.getAcceptableLocales(empty))
    }

    @Test
    fun findMyRemoteShowsForSupportedDeviceAndListIsKept() {
        val json = "{\"data\":[{\"device\":{\"remote_supported\":false}},{\"device\":{\"remote_supported\":true}}]}"
        // Of the two devices, one has remote_supported true, which is enough to show
        // find_my_remote.
        assertNotNull(open(MockResponse().setBody(json)).find("find_my_remote"))
        assertEquals("/devices", server.takeRequest().path)
        // The second open still shows the preference, yet the server saw only one request in all,
        // so the list came from DevicesCache. The response queued by this open is never taken.
        assertNotNull(open().find("find_my_remote"))
        assertEquals(1, server.requestCount)
    }

    @Test
    fun findMyRemoteStaysHiddenWithoutSupportedDevice() {
        val json = "{\"data\":[{\"device\":{\"remote_supported\":false}},{\"device\":{}}]}"
        // The device without a remote_supported field parses to null and is treated like false.
        assertNull(open(MockResponse().setBody(json)).find("find_my_remote"))
    }

    @Test
    fun findMyRemoteStaysHiddenWhenRequestFails() {
        // A 500 makes the fetch fail, and the preference stays hidden.
        assertNull(open(MockResponse().setResponseCode(500)).find("find_my_remote"))
    }

    @Test
    fun grantedOverlayPermissionChecksToggle() {
        val activity = open()
        ShadowSettings.setCanDrawOverlays(false)
        // Without the permission, the call emits false and starts the overlay settings screen for
        // a result.
        assertFalse(HudPlayer.requestHudPermissionsIfNeeded(activity).blockingGet())
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)

        ShadowSettings.setCanDrawOverlays(true)
        // The result arrives while overlays are allowed. It passes through onActivityResult to the
        // fragment's callback, which stores the flag and checks the toggle.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        assertTrue(PreferenceUtil.getBool(SettingsFragment.BACKGROUND_PLAYING, false))
        assertTrue(activity.toggle.isChecked)
    }
}
