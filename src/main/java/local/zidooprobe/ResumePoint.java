/*
 * Derives a resume-point key, checks stored playback positions and formats them as clock time. The
 * key is a SHA-256 hex digest of a numeric UID plus a numeric suffix, and any invalid input gives
 * an empty string.
 */
package local.zidooprobe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class ResumePoint {
    /**
     * Uses the first "UID=" entry of the semicolon-separated info and only the digits before its
     * first underscore. For example, "A=1; UID=42_x" with suffix "7" hashes "42:7".
     */
    static String key(String idInfo, String idSuffix) {
        if (!idSuffix.matches("[0-9]+")) return "";
        for (String part : idInfo.split(";")) {
            part = part.trim();
            if (!part.startsWith("UID=")) continue;
            String uid = part.substring(4).split("_", 2)[0];
            if (!uid.matches("[0-9]+")) return "";
            return digest(uid + ":" + idSuffix);
        }
        return "";
    }

    static int position(Object value) {
        if (!(value instanceof Number)) return 0;
        double milliseconds = ((Number) value).doubleValue();
        // NaN, infinities, zero, negatives, fractions and values above Integer.MAX_VALUE all give
        // 0.
        if (!Double.isFinite(milliseconds) || milliseconds <= 0 ||
                milliseconds > Integer.MAX_VALUE || milliseconds != Math.floor(milliseconds)) return 0;
        return (int) milliseconds;
    }

    static String time(int milliseconds) {
        int seconds = milliseconds / 1000;
        // Hours are not wrapped, so 3723999 ms becomes 3723 s and then "01:02:03".
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    private static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            // Masking with 0xff stops negative bytes from sign-extending, so each byte gives
            // exactly two lowercase hex digits and the result is 64 characters long.
            for (byte item : bytes) builder.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return builder.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
