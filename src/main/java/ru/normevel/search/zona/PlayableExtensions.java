/*
 * Sorts file names and bare extensions into fixed sets of video and audio extensions, so rating
 * code can tell which torrent files can be played.
 */
package ru.normevel.search.zona;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import ru.normevel.core.tools.FileHelper;

public class PlayableExtensions {
    /**
     * Entries are lowercase. isPlayableExtension lowercases its argument, so "MKV" matches, while
     * the file-name checks compare whatever FileHelper.getExtension returns.
     */
    public static final Set<String> allowedExtensions = new HashSet<>(Arrays.asList(
            "avi", "flv", "mp4", "divx", "h264", "mkv", "mov", "m4v", "wmv", "ts", "asf", "vob",
            "mpg", "mpeg"
    ));

    private static final Set<String> audioExtensions = new HashSet<>(Arrays.asList(
            "mp3", "aac", "ac3"
    ));

    public static boolean isPlayable(String fileName) {
        return allowedExtensions.contains(FileHelper.getExtension(fileName));
    }

    public static boolean isAudioFile(String fileName) {
        return audioExtensions.contains(FileHelper.getExtension(fileName));
    }

    public static boolean isPlayableExtension(String ext) {
        // The ext argument must be non-null, since it is lowercased before the lookup.
        return allowedExtensions.contains(ext.toLowerCase());
    }

    public static boolean isVOB(String fileName) {
        return "vob".equals(FileHelper.getExtension(fileName));
    }
}
