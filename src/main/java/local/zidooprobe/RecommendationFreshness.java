/*
 * Time check shared by due and load in the recommendation feed.
 */
package local.zidooprobe;

import java.util.Calendar;
import java.util.TimeZone;

// 推荐在同一本地自然日内且未满四小时时视为新鲜。
final class RecommendationFreshness {
    static final long MAX_AGE_MILLIS = 4 * 60 * 60_000L;

    static boolean fresh(long updatedAt, long now, TimeZone zone) {
        // Saved 23:30, now 00:30 the next day: one hour old but a different day, so stale; unset
        // or future times are stale too.
        if (updatedAt <= 0 || now < updatedAt || now - updatedAt >= MAX_AGE_MILLIS) return false;
        Calendar savedDay = Calendar.getInstance(zone);
        Calendar today = Calendar.getInstance(zone);
        savedDay.setTimeInMillis(updatedAt);
        today.setTimeInMillis(now);
        return savedDay.get(Calendar.ERA) == today.get(Calendar.ERA)
                && savedDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && savedDay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }
}
