/*
 * Resets private statics by reflection: the self-test's started flag, and in DirectSource's
 * SourceRequestQueue the jobs and cache maps, the active job, the nextStart and cooldown times and
 * cachedSize.
 */
package local.zidooprobe;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Test classes that share a Robolectric sandbox share the app's statics, while each test starts on
 * a fresh main looper and clock. fresh() puts the process-wide parts the hub's tests rely on back
 * to how a newly started app has them: the once-a-process self-test, and the extra source's
 * request queue, whose pending timeout a former test's looper dropped.
 */
final class TestProcess {
    private TestProcess() {}

    static void fresh() throws Exception {
        ((AtomicBoolean) field(SearchSelfTest.class, "started").get(null)).set(false);
        Object queue = field(DirectSource.class, "queue").get(null);
        for (String map : new String[] {"jobs", "cache"}) ((Map<?, ?>) field(SourceRequestQueue.class, map).get(queue)).clear();
        field(SourceRequestQueue.class, "active").set(queue, null);
        for (String number : new String[] {"nextStart", "cooldown"}) field(SourceRequestQueue.class, number).setLong(queue, 0);
        field(SourceRequestQueue.class, "cachedSize").setInt(queue, 0);
    }

    /**
     * getDeclaredField throws NoSuchFieldException if one of these private names changes, so a
     * rename fails every test's setup instead of leaving stale state behind.
     */
    private static Field field(Class<?> owner, String name) throws Exception { Field field = owner.getDeclaredField(name); field.setAccessible(true); return field; }
}
