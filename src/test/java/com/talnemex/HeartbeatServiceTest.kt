/*
 * Drives HeartbeatService through StandInMediaPlayer against a local MockWebServer and checks the
 * exact request paths it sends. Each test attaches a service built from a URL template, fires
 * player events, and then reads requests from the server in arrival order. Covered are template
 * validation, parameter appending, the minimum heartbeat interval, one start and one end per
 * playback, and silence while offline.
 */
package com.talnemex

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.talnemex.heartbeat.HeartbeatService
import com.talnemex.stubs.StandInMediaPlayer
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HeartbeatServiceTest {

    /**
     * The fail-fast dispatcher answers every request with the ok response, so no test has to
     * enqueue replies.
     */
    private val server = MockWebServer().apply { (dispatcher as QueueDispatcher).setFailFast(MockResponse().setBody("ok")); start() }
    private val player = StandInMediaPlayer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Prefixes the template with the server's host and port. The !! fails the test at once if the
     * template is rejected.
     */
    private fun attach(template: String, intervalMs: Long? = null) =
            player.attach(HeartbeatService.createIfValid("http://${server.hostName}:${server.port}$template", intervalMs)!!)

    /**
     * Path of the next request, or null if none arrives within the timeout. Tests use that null to
     * prove nothing was sent.
     */
    private fun next(seconds: Long = 5) = server.takeRequest(seconds, TimeUnit.SECONDS)?.path

    @Test
    fun createIfValidRejectsMissingAndMalformedTemplates() {
        assertNull(HeartbeatService.createIfValid(null, 1000))
        assertNull(HeartbeatService.createIfValid("  ", 1000))
        // The unclosed brace makes this template malformed.
        assertNull(HeartbeatService.createIfValid("http://host/hb{", 1000))
        assertNotNull(HeartbeatService.createIfValid("http://host/hb", null))
    }

    @Test
    fun appendsMissingParametersAndKeepsIntervalAtLeastOneSecond() {
        player.duration = 5000
        // {&action} is filled in place, while v and playbackDurationMs are appended after it. The
        // 10 ms interval is raised to at least one second.
        attach("/hb?id=1{&action}", 10)
        player.start()
        assertEquals("/hb?id=1&action=start&v=1&playbackDurationMs=5000", next())
        val started = System.nanoTime()
        player.currentPosition = 42
        assertEquals("/hb?id=1&action=watch&v=1&timestamp=42", next())
        // The watch arrives more than 900 ms after the start request was taken, so the 10 ms
        // interval was not used.
        assertTrue(System.nanoTime() - started > TimeUnit.MILLISECONDS.toNanos(900))
    }

    @Test
    fun reportsStartWatchesAndOneEnd() {
        attach("/hb?id=1")
        player.start()
        // The second start sends nothing: the request after the start is already the watch.
        player.start()
        assertEquals("/hb?id=1&v=1&action=start", next())
        player.currentPosition = 7
        // The start's response is closed, so its connection serves the next request.
        server.takeRequest(5, TimeUnit.SECONDS)!!.run { assertEquals("/hb?id=1&v=1&action=watch&timestamp=7", path); assertEquals(1, sequenceNumber) }
        // Stop followed by release gives a single end request, and then nothing for two seconds.
        player.stop()
        player.release()
        assertEquals("/hb?id=1&v=1&action=end", next())
        assertNull(next(2))
    }

    @Test
    fun releaseErrorAndCompletionEachEndPlayback() {
        attach("/hb")
        // The same service is reused for each ending event, so every new start is reported again.
        for (end in listOf(player::release, { player.error(1, 2) }, player::complete)) {
            player.start()
            assertEquals("/hb?v=1&action=start", next())
            end()
            assertEquals("/hb?v=1&action=end", next())
        }
        // No heartbeat runs after an end, even one that came before the start was sent.
        Thread.sleep(1500)
        // ShadowLog records android.util.Log output. Any message beginning doHeartBeat within 1.5
        // s of the last end fails the test.
        assertFalse(ShadowLog.getLogs().any { it.msg.startsWith("doHeartBeat") })
    }

    @Test
    fun sendsNothingWhileOffline() {
        val connectivity = RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The active network is a disconnected Wi-Fi one, so activeNetworkInfo.isConnected is
        // false, the condition that ConnectionManager.isOffline checks.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED))
        attach("/hb?id=1")
        player.start()
        player.stop()
        // Neither the start nor the stop that follows produces a request.
        assertNull(next(2))
    }
}
