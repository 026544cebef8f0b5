// Stand-in for the media player (a renderer that this project does not hold): it plays nothing,
// it only holds a settable position and duration and passes its events on to attached listeners.
package com.talnemex.stubs

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer
import com.talnemex.libmediaplayercommon.base.states.IMediaPlayerEventsListener

class StandInMediaPlayer : IMediaPlayer {
    override var currentPosition = 0
    override var duration = 0
    private val listeners = mutableListOf<IMediaPlayerEventsListener>()

    fun attach(listener: IMediaPlayerEventsListener) {
        listeners += listener
        listener.onAttachMediaPlayer(this)
    }

    fun start() = listeners.forEach { it.onStart() }
    fun stop() = listeners.forEach { it.onStop() }
    fun release() = listeners.forEach { it.onRelease() }
    fun error(what: Int, extra: Int) = listeners.forEach { it.onError(what, extra) }
    fun complete() = listeners.forEach { it.onCompletion() }
}
