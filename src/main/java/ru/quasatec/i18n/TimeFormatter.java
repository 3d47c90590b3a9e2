package ru.quasatec.i18n;

/**
 * Formats durations.
 */
public class TimeFormatter {

    /**
     * Seconds as H:MM:SS, for example 3725 as "1:02:05".
     */
    public static String formatColon(long secs) {
        return String.format("%d:%02d:%02d", secs / 3600, secs / 60 % 60, secs % 60);
    }
}
