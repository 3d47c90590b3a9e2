/*
 * Callbacks for audio track and subtitle changes, each passing language, title and URI strings.
 */
package com.galderia.azureus.ui.html.zona;

public interface TrackListener
{
    void audioTrackChanged(String lang, String title, String uri);

    void subtitlesChanged(String lang, String title, String uri);
}
