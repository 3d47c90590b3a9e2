package ru.quasatec.player;

/**
 * An audio track or a subtitle of the media that a player plays (IMediaPlayer, MetaDataListener). The
 * program only hands it on.
 */
public class Language {
}
