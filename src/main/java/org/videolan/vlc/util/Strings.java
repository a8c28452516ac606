package org.videolan.vlc.util;

public class Strings {

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour on; negative times get a leading "-".
     */
    public static String millisToString(long millis) {
        boolean negative = millis < 0;
        millis = Math.abs(millis) / 1000;
        int sec = (int) (millis % 60);
        millis /= 60;
        int min = (int) (millis % 60);
        millis /= 60;
        int hours = (int) millis;

        String time;
        if (hours > 0)
            time = String.format("%d:%02d:%02d", hours, min, sec);
        else
            time = String.format("%d:%02d", min, sec);
        return (negative ? "-" : "") + time;
    }
}
