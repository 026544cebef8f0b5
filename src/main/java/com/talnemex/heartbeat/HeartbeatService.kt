/*
 * Reports stream watching to a server as HTTP GET requests built from a URI template. One "start"
 * is sent when playback begins, a repeated "watch" every intervalMs while it lasts, and one "end"
 * when playback stops, fails, completes or the player is released. Player callbacks set the
 * volatile flags playerStarted and heartbeatStarted. Start and end requests run in order on one
 * shared thread, and each session's watches run on its own scheduled executor, created after the
 * start is sent and shut down under this instance's lock. Each request fills a fresh copy of the
 * template and is skipped when offline; instances come only from createIfValid.
 */
package com.talnemex.heartbeat

import com.damnhandy.uri.template.MalformedUriTemplateException
import com.damnhandy.uri.template.UriTemplate
import com.talnemex.libcommonutils.managers.ConnectionManager
import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer
import com.talnemex.libmediaplayercommon.base.states.AbstractMediaPlayerEventsListener
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener
import com.talnemex.libokhttp.OkHttp
import com.talnemex.utils.Log
import okhttp3.Request
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class HeartbeatService private constructor(private val intervalMs: Long, private var urlTemplate: UriTemplate) : AbstractMediaPlayerEventsListener() {

    /** Return integer that represents playback position in milliseconds */
    private val playbackPositionMs: Int
        get() = if (player == null) 0 else player!!.currentPosition

    /** Return integer that represents playback duration in milliseconds */
    private val playbackDurationMs: Int
        get() = if (player == null) 0 else player!!.duration

    /**
     * Set when the player is attached; until then the position and duration getters above return
     * 0.
     */
    private var player: IMediaPlayer? = null

    /**
     * Volatile because player callbacks, the start/end thread and the heartbeat thread all read
     * these flags.
     */
    @Volatile
    private var playerStarted: Boolean = false
    @Volatile
    private var heartbeatStarted: Boolean = false

    private var heartbeatExecutor: ScheduledExecutorService? = null
    private var scheduledHeartbeat: ScheduledFuture<*>? = null

    private val heartbeatRunnable = Runnable { this.doHeartBeat() }

    override fun onAttachMediaPlayer(player: IMediaPlayer) {
        super.onAttachMediaPlayer(player)
        this.player = player
    }

    override fun onStart() {
        Log.d(this, "onStart")
        playerStarted = true
        doStartWatchingStream()
    }

    override fun onStop() {
        Log.d(this, "onStop")
        doEndWatchingStream()
        playerStarted = false
    }

    override fun onRelease() {
        Log.d(this, "onRelease")
        doEndWatchingStream()
        playerStarted = false
    }

    override fun onError(what: Int, extra: Int) {
        Log.d(this, "onError")
        doEndWatchingStream()
        playerStarted = false
    }

    override fun onCompletion() {
        doEndWatchingStream()
        playerStarted = false
    }

    private fun doStartWatchingStream() {
        Log.d(this, "doStartWatchingStream " + playerStarted + " " + heartbeatStarted)
        // This guard keeps repeated onStart calls from sending a second start while a session is
        // already active.
        if (playerStarted && !heartbeatStarted) {
            heartbeatStarted = true
            // Clears any leftover executor, so the null checks in startHeartbeat let it create a
            // new one.
            cancelHeartBeat()
            START_END_EXECUTOR.submit {
                onStartWatchingStream()
                // The schedule is made only after the start request returns, because both run in
                // order on the same thread; the first watch follows intervalMs later.
                startHeartbeat()
            }
        }
    }

    private fun doEndWatchingStream() {
        // An end is sent at most once per started session; for example, onStop followed by
        // onRelease sends a single end.
        if (!heartbeatStarted) return
        // Cleared before the end is queued, so doHeartBeat and a still-queued startHeartbeat both
        // see the session as over.
        heartbeatStarted = false
        cancelHeartBeat()
        START_END_EXECUTOR.submit {
            onEndWatchingStream()
        }
    }

    private fun startHeartbeat() {
        Log.d(this, "startHeartbeat")
        synchronized(this) {
            // An end that came before this start was sent has already cancelled it.
            if (heartbeatStarted && heartbeatExecutor == null && scheduledHeartbeat == null) {
                heartbeatExecutor = Executors.newScheduledThreadPool(1)
                // With a fixed delay, each wait counts from the end of the previous request, so a
                // slow request pushes later watches back rather than overlapping them.
                scheduledHeartbeat = heartbeatExecutor!!.scheduleWithFixedDelay(heartbeatRunnable, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
            }
        }
    }

    private fun doHeartBeat() {
        Log.d(this, "doHeartBeat " + heartbeatStarted)
        // Thread.interrupted also clears the interrupt flag; an interrupt here comes from
        // cancel(true) in cancelHeartBeat.
        if (Thread.interrupted() || !heartbeatStarted) return
        onHeartBeat()
    }

    private fun cancelHeartBeat() {
        Log.d(this, "cancelHeartBeat")
        synchronized(this) {
            if (scheduledHeartbeat != null) {
                // cancel(true) interrupts a heartbeat already running, and shutdownNow then stops
                // the executor's thread.
                scheduledHeartbeat!!.cancel(true)
            }
            if (heartbeatExecutor != null) {
                heartbeatExecutor!!.shutdownNow()
            }
            scheduledHeartbeat = null
            heartbeatExecutor = null
        }
    }

    private fun onStartWatchingStream() {
        send(Action.START)
    }

    private fun onHeartBeat() {
        send(Action.WATCH)
    }

    private fun onEndWatchingStream() {
        send(Action.END)
    }

    private fun send(action: Action) {
        val connectionManager = ConnectionManager.getInstance()
        // While offline the request is dropped, not queued for later.
        if (connectionManager.isOffline) return

        // A fresh copy is filled in each time, so values set for one action never carry over into
        // the next request.
        val template = copyTemplate() ?: return
        Log.d(this, "send action - $action")
        if (action === Action.WATCH) {
            // Add playback position only for "watch"
            template.set(ACTION_TIMESTAMP, playbackPositionMs.toString())
        } else if (action === Action.START) {
            // Add playback duration only for "start"
            val playbackDurationMs = playbackDurationMs
            // A duration of zero or less is left unset, and an unset variable is left out of the
            // expanded URL.
            if (playbackDurationMs > 0) {
                template.set(ACTION_PLAYBACK_DURATION_MS, playbackDurationMs)
            }
        }

        template.set(ACTION, action.key)
        template.set(ACTION_VERSION, CURRENT_VERSION)

        try {
            val url = template.expand()
            val client = OkHttp.getDefaultOkHttpClient()
            val request = Request.Builder().url(url).build()
            Log.d(this, "send url " + request.url())
            // use closes the response when the block ends; only the status code is logged.
            client.newCall(request).execute().use { response ->
                Log.d(this, "on response " + response.code())
            }
        } catch (e: Exception) {
            // Failures are only logged; a failed request is not retried.
            Log.e(this, e)
        }

    }

    private fun copyTemplate(): UriTemplate? {
        return try {
            UriTemplate.fromTemplate(urlTemplate).build()
        } catch (e: Exception) {
            Log.e(this, e)
            null
        }

    }

    private enum class Action(val key: String) {
        START("start"),
        WATCH("watch"),
        END("end")
    }

    companion object {
        private const val minIntervalMs = 1000L

        /**
         * Shared by every instance, so start and end requests from all players go out one at a
         * time in the order they were submitted.
         */
        private val START_END_EXECUTOR by lazy {
            Executors.newSingleThreadExecutor()
        }


        /**
         * Gives null for a null, blank or malformed URL. The interval is floored at minIntervalMs:
         * null becomes 1000, 500 becomes 1000, and 5000 stays 5000.
         */
        fun createIfValid(url: String?, intervalMs: Long?): IMediaPlayerEventsListener? {
            return url
                    ?.takeIf { it.isNotBlank() }
                    ?.let { formatUrl(it) }
                    ?.let { createTemplate(it) }
                    ?.let { HeartbeatService(maxOf(intervalMs ?: minIntervalMs, minIntervalMs), it) }
        }

        private fun formatUrl(url: String): String {
            val list = listOf(ACTION_VERSION, ACTION, ACTION_TIMESTAMP, ACTION_PLAYBACK_DURATION_MS)
            val newParams = list.filter { !urlContainsParam(url, it) }
            return if (newParams.isEmpty()) url else newParams.joinToString(",", if ('?' in url) "$url{&" else "$url{?", "}")
        }

        private fun urlContainsParam(url: String, param: String): Boolean {
            // A name counts as present when it opens a "{&" expression or follows a comma, either
            // in the middle or at the end of an expression.
            return url.contains("{&$param") || url.contains(",$param,") || url.contains(",$param}")
        }

        private fun createTemplate(template: String): UriTemplate? {
            return try {
                UriTemplate.buildFromTemplate(template).build()
            } catch (e: MalformedUriTemplateException) {
                Log.e(this, e)
                null
            }
        }

        // URL parameters
        private const val ACTION = "action"
        private const val ACTION_VERSION = "v"
        private const val ACTION_TIMESTAMP = "timestamp"
        private const val ACTION_PLAYBACK_DURATION_MS = "playbackDurationMs"

        // Values for parameter "v"
        private const val CURRENT_VERSION = "1"
    }
}
