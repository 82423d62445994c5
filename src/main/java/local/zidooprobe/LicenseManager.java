/*
 * Keeps a signed license receipt for this device in private preferences and decides from it
 * whether the app may run. fetchLicense gets a receipt from the server and saves it with the wall
 * and elapsed clocks of that moment. loadLicense re-verifies the stored receipt on every call and
 * rebuilds a License against an estimated current time. requireLicense gates screens and, once a
 * receipt is due, queues one background refresh.
 */
package local.zidooprobe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class LicenseManager {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set while a refresh is queued or running; claimed by compareAndSet and released in
     * refreshQuietly's finally.
     */
    private static final AtomicBoolean refreshing = new AtomicBoolean();
    /**
     * Elapsed-realtime point before which no refresh is retried after a failure; volatile because
     * the executor thread writes it.
     */
    private static volatile long blockedUntil;

    static final class License {
        final String status;
        final long issuedAt, validUntil, trialEnd, refreshAfter;

        /**
         * issuedAt is the clock the checks use: an estimated now when loaded, the server's issued
         * time right after a fetch. For trials validUntil and refreshAfter never exceed trialEnd,
         * e.g. valid_until 5000 with trialEnd 3000 gives 3000. Missing fields read as 0, or as an
         * empty status.
         */
        License(JSONObject body, long issuedAt) {
            this.status = body.optString("status");
            this.issuedAt = issuedAt;
            this.trialEnd = status.equals("trial")
                    ? LicenseCheck.capTrialEnd(body.optLong("first_seen"), body.optLong("trial_until"))
                    : body.optLong("trial_until");
            long authorized = body.optLong("valid_until");
            this.validUntil = status.equals("trial") ? Math.min(authorized, trialEnd) : authorized;
            this.refreshAfter = status.equals("trial")
                    ? Math.min(body.optLong("refresh_after"), trialEnd)
                    : body.optLong("refresh_after");
        }

        boolean isValid() {
            return LicenseCheck.isLicensed(status, issuedAt, validUntil, trialEnd);
        }

        /**
         * Any status other than active, revoked or a trial still before trialEnd, including an
         * empty one, falls through to the ended-trial message.
         */
        String describe() {
            if (status.equals("active")) return isValid() ? "已激活 · 长期授权" : "已激活 · 请联网恢复授权";
            if (status.equals("revoked")) return "授权已停用 · 请联系微信 contact_example";
            if (status.equals("trial") && issuedAt < trialEnd)
                return isValid() ? "免费试用 · 剩余 " + LicenseCheck.formatRemaining(issuedAt, trialEnd)
                        : "试用中 · 请联网核验";
            return "12 小时试用已结束 · 请激活";
        }
    }

    static boolean isLicensed(Context context) {
        License license = loadLicense(context);
        return license != null && license.isValid();
    }

    /**
     * Null when nothing is stored, when anything throws, or when the receipt names another device
     * or a refused edition; a missing edition counts as the default one.
     */
    static License loadLicense(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("cinema_license", Context.MODE_PRIVATE);
            String json = preferences.getString("receipt", "");
            if (json.isEmpty()) return null;
            JSONObject body = ApiClient.verifyResponse(new JSONObject(json), "license");
            if (!DeviceIdentity.computeDeviceId(context).equals(body.getString("device"))
                    || !AppEdition.accepts(body.optString("edition", "zidoo"))) return null;
            // The clocks saved beside the receipt and both current clocks feed the estimate that
            // becomes the License's issuedAt.
            long clock = LicenseCheck.estimateNow(body.getLong("issued"),
                    preferences.getLong("wall", 0), preferences.getLong("elapsed", 0),
                    System.currentTimeMillis(), SystemClock.elapsedRealtime());
            return new License(body, clock);
        } catch (Exception e) { return null; }
    }

    /**
     * When licensed it also queues a refresh if one is due; otherwise an OfflineActivity runs its
     * own checkLicense, any other activity opens LicenseActivity, and false tells the caller to
     * stop.
     */
    static boolean requireLicense(Activity activity) {
        if (isLicensed(activity)) {
            refreshIfStale(activity);
            return true;
        }
        if (activity instanceof OfflineActivity) ((OfflineActivity) activity).checkLicense();
        else activity.startActivity(new Intent(activity, LicenseActivity.class));
        return false;
    }

    static String statusText(Context context) {
        License license = loadLicense(context);
        return license == null ? "连接服务器核验授权" : license.describe();
    }

    /**
     * Synchronized so two fetches can't interleave their saves. A null code refreshes and a code
     * activates; the reply must echo this device, this request's fresh nonce and an accepted
     * edition, or it throws.
     */
    static synchronized License fetchLicense(Context context, String code) throws Exception {
        String device = DeviceIdentity.computeDeviceId(context);
        String label = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        String nonce = UUID.randomUUID().toString().replace("-", "");
        String path = code == null ? "/api/license" : "/api/activate";
        JSONObject payload = new JSONObject().put("device", device)
                .put("label", label.length() > 80 ? label.substring(0, 80) : label)
                .put("build", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode)
                .put("nonce", nonce);
        payload.put("edition", "zidoo");
        if (code != null) payload.put("code", code);
        JSONObject response = ApiClient.requestJson(path, payload);
        JSONObject body = ApiClient.verifyResponse(response, "license");
        if (!device.equals(body.getString("device")) || !nonce.equals(body.getString("nonce"))
                || !AppEdition.accepts(body.optString("edition", "zidoo")))
            throw new IOException("授权设备、版本或验证请求不匹配");
        // The whole signed response is stored so loadLicense can verify it again; commit is
        // synchronous and a false result becomes an error.
        if (!context.getSharedPreferences("cinema_license", Context.MODE_PRIVATE).edit()
                .putString("receipt", response.toString())
                .putLong("wall", System.currentTimeMillis())
                .putLong("elapsed", SystemClock.elapsedRealtime()).commit())
            throw new IOException("授权未能保存，请重试");
        License license = new License(body, body.getLong("issued"));
        DeviceRun.code("licenseState", license.status);
        DeviceRun.flag("licenseAllowed", license.isValid());
        DeviceRun.flag("licenseVerified", true);
        return license;
    }

    private static void refreshQuietly(Context context) {
        // A failed refresh pauses retries for 30 minutes of elapsed time.
        try { fetchLicense(context, null); }
        catch (Exception ignored) { blockedUntil = SystemClock.elapsedRealtime() + 30 * 60_000L; }
        finally { refreshing.set(false); }
    }

    static void refreshIfStale(Context context) {
        License license = loadLicense(context);
        // Not due while the estimated clock is still before refreshAfter; also skipped during a
        // failure pause or while another refresh holds the flag.
        if (license == null || license.issuedAt < license.refreshAfter
                || SystemClock.elapsedRealtime() < blockedUntil
                || !refreshing.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        executor.execute(() -> refreshQuietly(app));
    }
}
