/*
 * Static helpers for license state: blocked and licensed tests, trial-end capping, remaining-time
 * text, clock estimation from device counters, and verification of a signed payload. now, trialEnd
 * and expiresAt values are seconds; the uptime and elapsed arguments are milliseconds.
 */
package local.zidooprobe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

final class LicenseCheck {
    /**
     * 43200 seconds, twelve hours.
     */
    static final long trialWindow = 12 * 60 * 60;
    static boolean isBlocked(String status, long now, long trialEnd) {
        return "expired".equals(status) || "revoked".equals(status)
                || "trial".equals(status) && now >= trialEnd;
    }
    /**
     * The trial ends at the earlier of expiry and start plus twelve hours. The upper bound on
     * seconds keeps the addition from overflowing.
     */
    static long capTrialEnd(long seconds, long expiresAt) {
        if (seconds <= 0 || expiresAt <= 0 || seconds > Long.MAX_VALUE - trialWindow) {
            throw new IllegalArgumentException("需要联网核验试用时间");
        }
        return Math.min(expiresAt, seconds + trialWindow);
    }
    static String formatRemaining(long now, long expiresAt) {
        // Rounds up to whole minutes; for example 3601 seconds is 61 minutes, shown as 1 hour plus
        // 1 minute.
        long seconds = Math.max(0, expiresAt - now), minutes = seconds / 60 + (seconds % 60 == 0 ? 0 : 1);
        if (minutes >= 60) { long hours = minutes / 60, rest = minutes % 60; return hours + " 小时" + (rest > 0 ? " " + rest + " 分钟" : ""); }
        return minutes + " 分钟";
    }
    /**
     * Uptime may fall back by up to 120 s before the baseline is rejected. A negative uptime delta
     * counts as 0, and so does a backwards elapsed counter. Example: +5000 ms uptime and +7000 ms
     * elapsed add 7 seconds.
     */
    static long estimateNow(long authoritativeTime, long baselineUptime, long baselineElapsed, long nowUptime, long nowElapsed) throws IOException {
        if (authoritativeTime <= 0 || baselineUptime <= 0 || baselineElapsed < 0 || nowUptime < baselineUptime - 120000L) throw new IOException("需要联网核验授权");
        long uptime = nowUptime - baselineUptime;
        long elapsed = nowElapsed >= baselineElapsed ? nowElapsed - baselineElapsed : 0;
        // Advance the authoritative time by the larger of the two elapsed deltas, in seconds.
        return authoritativeTime + Math.max(Math.max(0, uptime), elapsed) / 1000;
    }
    static boolean isLicensed(String status, long now, long expiresAt, long trialEndsAt) {
        return now < expiresAt
                && (status.equals("active") || status.equals("trial") && now < trialEndsAt);
    }
    static String verifyPayload(String payload, String signature, String publicKey) throws Exception {
        return verifySignedPayload(payload, signature, publicKey, 90_000);
    }
    static String verifySignedPayload(String payload, String signature, String publicKey, int maxPayloadLength)
            throws Exception {
        // Sizes are checked before any decoding. Payload and signature use URL-safe Base64, while
        // the key uses standard Base64 in X.509 form.
        if (maxPayloadLength > 1_500_000 || payload.length() > maxPayloadLength || signature.length() > 1024) {
            throw new IOException("服务器响应过大");
        }
        byte[] body = Base64.getUrlDecoder().decode(payload);
        byte[] sig = Base64.getUrlDecoder().decode(signature);
        PublicKey key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
        Signature check = Signature.getInstance("SHA256withRSA");
        check.initVerify(key); check.update(body);
        if (!check.verify(sig)) throw new IOException("授权签名验证失败，请重试");
        return new String(body, StandardCharsets.UTF_8);
    }
}
