/*
 * Declares the contract for an SWT-hosted media player that plays streams and adverts, and
 * controls fullscreen, mini mode, volume, seeking, pausing and its lifecycle. Callers reach its
 * window through getDisplay and re-host it with updateParentShell.
 */
package ru.quasatec.player.swt;

import java.io.File;
import java.util.Map;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import ru.quasatec.advert.IAdvert;
import ru.quasatec.player.PlayerOptions;

public interface IPlayer {
    /**
     * An interface constant, so it is implicitly public, static and final. Implementations can use
     * it as their starting volume.
     */
    int VOLUME_DEFAULT = 50;

    /**
     * The four play overloads differ only in whether a subtitle file, a string option map, or both
     * are passed with the stream URL.
     */
    void play(final String streamUrl, final boolean isAdvert, final String description);

    void play(final String streamUrl, final boolean isAdvert, final String description,
              final File subtitleFile);

    void play(final String streamUrl, final boolean isAdvert, final String description,
              final Map<String, String> options);

    void play(final String streamUrl, final boolean isAdvert, final String description,
              final File subtitleFile, final Map<String, String> options);

    /**
     * The description passed here belongs to the content, not to the advert.
     */
    void playAdvert(final IAdvert advert, final boolean isContentSeason,
                    final String contentDescription);

    void skipAdvert();

    void buffering(final Map<String, Object> selectedFile);

    void playStats(final Map<String, Object> data);

    void prepare();

    boolean isMiniMode();

    void hideControls();

    void showControls();

    void setTorrent();

    Display getDisplay();

    /**
     * Moves the player under a new parent composite and switches mini mode in the same call.
     */
    void updateParentShell(Composite parent, boolean miniMode, String subpath);

    void setSize(int width, int height);

    boolean isFullscreen();

    /**
     * Both isFullscreen and getFullscreen are declared as separate methods, and this interface
     * does not say whether they agree.
     */
    void setFullscreen(boolean value);

    boolean getFullscreen();

    void setMute(boolean value);

    void setOriginalLanguage(String lang);

    void stop();

    void dispose();

    void pausePlayback();

    void resumePlayback();

    void pause();

    void resume();

    boolean isActive();

    void setAutoResize(boolean value);

    void setDurationInSeconds(double durationInSeconds);

    double getDurationInSeconds();

    boolean isPlaybackStarted();

    double getCurrentTimeSecs();

    void setVolume(int value);

    void startSeeking();

    void seek(float pos);

    boolean isStreamMode();

    void setOptions(PlayerOptions options);

    PlayerOptions getOptions();

    void changeOption(String name, Object value);
}
