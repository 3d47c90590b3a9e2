package ru.quasatec.player;

/**
 * The playback state that a media player reports (IMediaPlayer.getCurrentState, StateListener). The
 * program reads no particular state.
 */
public enum MediaPlaybackState {
}
