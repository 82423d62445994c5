/*
 * Derives a per-app device ID by hashing the package name with the Android ID, after rejecting IDs
 * that are missing or malformed.
 */
package local.zidooprobe;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class DeviceIdentity {
    static String computeDeviceId(Context context) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only 8 to 16 hex digits pass; all-zero IDs and one listed value are rejected.
        if (androidId == null || !androidId.matches("[0-9a-fA-F]{8,16}") || androidId.matches("0+")
                || androidId.equals("9774d56d682e549c")) {
            throw new IOException("本机设备标识暂不可用，请联系微信 support_example");
        }
        // Lowercasing makes IDs that differ only in letter case hash alike.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                ("deepcinema-device-v1:" + context.getPackageName() + ":" + androidId.toLowerCase(Locale.ROOT))
                        .getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        // Masking keeps negative bytes to two digits, giving 64 hex characters.
        for (byte item : digest) builder.append(String.format(Locale.ROOT, "%02x", item & 0xFF));
        return builder.toString();
    }
}
