package com.talnemex.libmediaplayercommon.base.player

interface IMediaPlayer {
    /** Playback position in milliseconds */
    val currentPosition: Int
    /** Playback duration in milliseconds */
    val duration: Int
}
