/*
 * Holds the credential string in a static volatile field that load fills from preferences and save
 * replaces together with its stored copy. username and password decode the two halves on every
 * call, so they see the latest saved value without any other synchronisation.
 */
package local.zidooprobe;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The resource-site account that the phone page delivers as "b64(user):b64(pass)". The hub saves
 * it and loads it when it starts, so the extra source can sign in.
 */
final class ExtraCredentials {
    private static volatile String credential = "";

    private ExtraCredentials() {}

    static void load(Context context) { credential = context.getSharedPreferences("extra_account", Context.MODE_PRIVATE).getString("credential", ""); }
    static void save(Context context, String value) {
        context.getSharedPreferences("extra_account", Context.MODE_PRIVATE).edit().putString("credential", value).apply(); credential = value;
    }
    static String username() { return part(0); }
    static String password() { return part(1); }

    private static String part(int index) {
        String[] parts = credential.split(":", 2);
        // split with limit 2 keeps any further colons in the second half. A value without a colon,
        // or with invalid Base64 in the half asked for, yields "". For example,
        // "dXNlcg==:cGFzcw==" gives "user" and "pass".
        try { return parts.length == 2 ? new String(Base64.getDecoder().decode(parts[index]), StandardCharsets.UTF_8) : ""; }
        catch (IllegalArgumentException e) { return ""; }
    }
}
