/*
 * Lets a listener, such as one passed to StandInMediaPlayer.attach, be written as a subclass
 * instead of implementing all six callbacks.
 */
package com.talnemex.libmediaplayercommon.base.states

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer

/** Ignores every event; subclasses override the ones they need. */
abstract class AbstractMediaPlayerEventsListener : IMediaPlayerEventsListener {
    /**
     * The player is not stored here, so a subclass that needs it later must keep it.
     */
    override fun onAttachMediaPlayer(player: IMediaPlayer) {}
    override fun onStart() {}
    override fun onStop() {}
    override fun onRelease() {}
    override fun onError(what: Int, extra: Int) {}
    override fun onCompletion() {}
}
