package relish.relishDeath.util;

/**
 * Formats remaining times for graves, stashes and notifications.
 */
public class TimeUtil {

    private static final String PERMANENT = "Permanent";

    /**
     * Format a duration such as 1h 5m 3s. Negative durations count as zero;
     * durations that only a permanent timer produces show as permanent.
     */
    public static String formatDuration(long millis) {
        // A threshold rather than equality, so a permanent expiry minus the current time still
        // reads as permanent.
        if (millis >= Long.MAX_VALUE / 2) {
            return PERMANENT;
        }

        // Negative values clamp to zero, and millis floor to whole seconds. E.g. 3,903,000 ms is
        // 3,903 s, which gives 1h 5m 3s.
        long totalSeconds = Math.max(0L, millis) / 1000L;
        long days = totalSeconds / 86400L;
        long hours = (totalSeconds % 86400L) / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;

        StringBuilder builder = new StringBuilder();
        // Leading zero units are dropped, but units after the first non-zero one stay. E.g.
        // 3,600,000 ms gives "1h 0m 0s", and 59,999 ms gives "59s".
        if (days > 0) builder.append(days).append("d ");
        if (days > 0 || hours > 0) builder.append(hours).append("h ");
        if (days > 0 || hours > 0 || minutes > 0) builder.append(minutes).append("m ");
        builder.append(seconds).append('s');
        return builder.toString();
    }

    /**
     * Format the time left until the given epoch millis; Long.MAX_VALUE is a permanent timer.
     */
    public static String formatCountdown(long expiresAtEpochMillis) {
        if (expiresAtEpochMillis == Long.MAX_VALUE) {
            return PERMANENT;
        }
        // An expiry already past gives a negative difference, which shows as "0s".
        return formatDuration(expiresAtEpochMillis - System.currentTimeMillis());
    }
}
