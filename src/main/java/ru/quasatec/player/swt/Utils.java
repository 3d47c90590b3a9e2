/*
 * Static helpers that format a time in seconds as m:ss or h:mm:ss and detect Windows or macOS from
 * the os.name system property.
 */
package ru.quasatec.player.swt;

public class Utils {
    /**
     * The float is widened to double, and the hours part appears only when the time is at least
     * one hour.
     */
    public static String getFormatedTime(float time) {
        return getFormatedTime(time, false);

    }

    /**
     * For 3725.9 this gives hours 1, minutes 62 % 60 = 2 and seconds 5, so "1:02:05". For 125 it
     * gives "2:05", because minutes are zero-padded only when hours are shown.
     */
    public static String getFormatedTime(double time, boolean showHours) {
        int endTimeHours = (int) (time / 3600);
        int endTimeMinutes = (int) (time / 60) % 60;
        int endTimeSeconds = (int) (time % 60);

        StringBuffer buff = new StringBuffer();
        //hours
        if (endTimeHours > 0 || showHours) {
            buff.append(endTimeHours).append(":");
        }

        if ((endTimeHours > 0 || showHours) && endTimeMinutes < 10) {
            buff.append("0");
        }
        //minutes
        buff.append(endTimeMinutes).append(":");
        //seconds
        if (endTimeSeconds < 10) {
            buff.append("0");
        }
        buff.append(endTimeSeconds);

        return buff.toString();
    }

    /**
     * Read and lowercased once when the class loads, so the prefix checks below ignore case.
     */
    private static String os = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return (os != null && os.startsWith("windows"));
    }

    public static boolean isMacOSX() {
        return (os != null && os.startsWith("mac os x"));
    }

}
