/*
 * Persists a single cookie string in its own private preferences file. read returns it or an empty
 * string, save stores null as empty, clear removes it, and markExpired clears it only while the
 * caller's cookie still equals the stored one.
 */
package local.zidooprobe;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the one 115 login cookie of this device in its own preferences file.
 */
final class AccountStore {
    private final SharedPreferences prefs;

    AccountStore(Context context) { prefs = context.getSharedPreferences("cloud_account", Context.MODE_PRIVATE); }

    /** Never null; "" when no login is stored. */
    String read() { return prefs.getString("cookie", ""); }
    /**
     * apply updates the in-memory copy at once and writes to disk later, so a read right after
     * save already sees the new cookie.
     */
    void save(String cookie) { prefs.edit().putString("cookie", cookie == null ? "" : cookie).apply(); }
    void clear() { prefs.edit().remove("cookie").apply(); }

    /**
     * Drops the cookie only when it is still the stored one, so a newer login made meanwhile is
     * kept.
     */
    synchronized void markExpired(String cookie) { if (cookie != null && !cookie.isEmpty() && cookie.equals(read())) clear(); }
}
