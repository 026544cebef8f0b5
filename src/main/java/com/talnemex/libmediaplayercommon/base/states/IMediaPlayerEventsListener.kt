/*
 * Events a media player reports to each attached listener, from attachment through start, stop,
 * release, error and completion.
 */
package com.talnemex.libmediaplayercommon.base.states

import com.talnemex.libmediaplayercommon.base.player.IMediaPlayer

interface IMediaPlayerEventsListener {
    fun onAttachMediaPlayer(player: IMediaPlayer)
    fun onStart()
    fun onStop()
    fun onRelease()
    fun onError(what: Int, extra: Int)
    fun onCompletion()
}
