/*
 * Sends JSON requests to a fixed HTTPS service and checks the signed replies it returns.
 * sendRequest accepts only four allowed paths, applies fixed timeouts and headers, POSTs a body
 * when one is given, turns error statuses into user-facing IOExceptions and parses a size-capped
 * reply. verifyResponse then has LicenseCheck verify the reply's payload against its signature and
 * accepts the result only when its type matches and its schema is 1.
 */
package local.zidooprobe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class ApiClient {
    /**
     * A null body makes this a plain GET.
     */
    static JSONObject requestJson(String path, JSONObject body) throws Exception {
        return sendRequest(path, body, null);
    }

    static JSONObject sendRequest(String path, JSONObject body, Consumer<HttpsURLConnection> configure) throws Exception {
        // Only exact matches pass, including the query, so a trailing slash or another edition
        // value fails before any connection opens.
        if (!path.equals("/api/license") && !path.equals("/api/activate")
                && !path.equals("/api/update")
                && !path.equals("/api/update?edition=zidoo")) {
            throw new IOException("无效服务地址");
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://service.example" + path).openConnection();
        // The hook runs before the settings below, so any redirect, timeout or cache setting it
        // makes is overwritten.
        if (configure != null) configure.accept(connection);
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(12000);
            connection.setUseCaches(false);
            // Checks the interrupt flag without clearing it, so a cancelled thread fails before
            // any network I/O.
            if (Thread.currentThread().isInterrupted()) throw new IOException("查询已取消");
            connection.setRequestProperty("User-Agent", "DeepCinema/0.10.15");
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the character count, so non-ASCII text
                // is sized correctly.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream outputStream = connection.getOutputStream()) {
                    outputStream.write(payload);
                }
            }
            int code = connection.getResponseCode();
            if (code == 429) throw new IOException("尝试次数较多，请 15 分钟后重试");
            // Only the activate path gets this message; a 400 from any other path reaches the
            // generic error below.
            if (code == 400 && path.equals("/api/activate")) {
                throw new IOException("激活码不可用、已绑定其他设备或版本，或已停用，请联系微信 support_example");
            }
            if (code != 200) throw new IOException("服务暂不可用，请稍后重试");
            try (InputStream inputStream = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new IOException("查询已取消");
                    // The check runs before each write, so a 65536-byte reply is accepted and one
                    // byte more fails.
                    if (output.size() + count > 65536) throw new IOException("响应过大");
                    output.write(buffer, 0, count);
                }
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject verifyResponse(JSONObject response, String expectedType) throws Exception {
        JSONObject payload = new JSONObject(LicenseCheck.verifySignedPayload(
                response.getString("payload"), response.getString("signature"),
                "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAxhc+KjoTvYpLf57KzbW6oxX9SlUtlxNJYYMvgs5/8GfOnjKb7WB/RjEyE7HEjsv5WeQM3mh1UY11zQwOm0CyYOojky3pK2R2gXxY+YrCRPNR7WLDfURCENQCFS8AYJEKjcGvRI4A4TnSPTrraN6BV+dXOFhA5yvVeuz0C+77u9rmc9vYncsF7r6UTQsutyIXcpm41D34RufOvyGDnSphKcQeWcb4tgrezu+BJqZWfv84mWSoCbI3tLOIwrWqCbBVN0BH2/ix9yp/mY2hb2X1+Z7cOkJdgsfplZmB/N1r/ZoRunb8s0BMY04d9atRbvOD/ufZilrFG8HWaXKGebV1z3zXWRpCw55iJDyqh3qY97bydAcPOukAXzP4Lx04ECKJr6ha+U8mq69cJQ3q47S+b/KT21uVgK6Cdv2Q2fOyEIzwg8puK106ynX1L2Ch81H7t3NsaH5J0ZqPCDV8Q+KHmPP7TiEbX5y7k/7xoVsK8/cFIpqo1eYFZQNSeD/O6d2ZAgMBAAE=",
                90000));
        // optString gives "" and optInt gives 0 for missing fields, so a payload without type or
        // schema is rejected.
        if (!payload.optString("type").equals(expectedType) || payload.optInt("schema") != 1) {
            throw new IOException("服务器响应不匹配");
        }
        return payload;
    }
}
