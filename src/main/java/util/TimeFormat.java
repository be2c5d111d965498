package util;

import java.util.Locale;

public class TimeFormat {

    /**
     * A millisecond count as hours:minutes:seconds.millis, for example 3723004 as "1:02:03.004".
     */
    public static String formatMillis(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d.%03d", seconds / 3600, (seconds / 60) % 60, seconds % 60, millis % 1000);
    }
}
