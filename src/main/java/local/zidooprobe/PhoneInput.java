/*
 * Runs a small HTTP server on the local network so a phone can type a search title, or account
 * credentials, for the TV. A daemon thread accepts connections one at a time and passes each to
 * handle. handle reads the request line and headers, checks the Host and Origin, serves a form on
 * GET, and on POST decodes the form body, matches its hidden token and passes the text to a
 * Receiver. The root page feeds the constructor's receiver. The /account page works only after
 * account() has set a receiver, a token and a five-minute deadline, which closeAccount clears
 * after one use or on close.
 */
package local.zidooprobe;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class PhoneInput implements Closeable {
    /**
     * Gets either the trimmed search text, or Base64 of the username, a colon, and Base64 of the
     * password.
     */
    interface Receiver { void text(String text); }

    private final ServerSocket server;
    private final Receiver receiver;
    /**
     * Fixed for the life of this instance, so a form page served by an earlier instance fails the
     * token check and gets a refreshed page.
     */
    private final String formToken = UUID.randomUUID().toString();
    private volatile boolean closed;
    /**
     * Time of the last accepted search; a GET of the root page shows the "sent" status for 60
     * seconds after it.
     */
    private volatile long searchSentAt;
    /**
     * These three are written under the lock in account and closeAccount but read without it on
     * the server thread, hence volatile.
     */
    private volatile Receiver accountReceiver;
    private volatile long accountUntil;
    private volatile String accountToken = "";

    /**
     * A fixed port keeps a bookmarked or scanned URL valid across restarts while the LAN address
     * stays the same.
     */
    PhoneInput(Receiver receiver) throws IOException { this(lanAddress(), 18943, receiver); }

    /**
     * Port 0 lets the system pick a free port; address() reports whichever port was actually
     * bound.
     */
    PhoneInput(InetAddress address, Receiver receiver) throws IOException { this(address, 0, receiver); }

    PhoneInput(InetAddress address, int port, Receiver receiver) throws IOException {
        this.receiver = receiver;
        server = new ServerSocket();
        server.setReuseAddress(true);
        // On a bind failure the socket is closed before rethrowing, so the unbound socket is not
        // leaked.
        try { server.bind(new InetSocketAddress(address, port), 4); } catch (IOException e) { server.close(); throw e; }
        // The one-second accept timeout throws an IOException that the loop swallows, so the loop
        // rechecks closed at least once a second.
        server.setSoTimeout(1000);
        // Requests are handled serially on this thread, so one slow client can hold up others for
        // up to its 5-second read timeout; when the loop exits it calls close() to release the
        // socket and account state.
        Thread thread = new Thread(() -> { while (!closed) { try { handle(server.accept()); } catch (IOException ignored) { } } close(); }, "phone-input");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Only IPv4 site-local addresses on interfaces that are up and not loopback count; which
     * fallback is "last" depends on the enumeration order.
     */
    static InetAddress lanAddress() throws SocketException {
        // 优先返回 192.168.x.x 地址，否则返回最后找到的局域网地址。
        InetAddress fallback = null;
        for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
            NetworkInterface network = interfaces.nextElement();
            if (!network.isUp() || network.isLoopback()) continue;
            for (Enumeration<InetAddress> addresses = network.getInetAddresses(); addresses.hasMoreElements();) {
                InetAddress address = addresses.nextElement();
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) {
                    if (address.getHostAddress().startsWith("192.168.")) return address;
                    fallback = address;
                }
            }
        }
        if (fallback == null) throw new SocketException("未找到局域网地址");
        return fallback;
    }

    private void handle(Socket client) throws IOException {
        try (Socket ignored = client) {
            if (closed) return;
            client.setSoTimeout(5000);
            InputStream in = new BufferedInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            String first = line(in); String line = null; int length = 0; String origin = null; String authority = null;
            // Reads headers until the blank line, stopping after 32; a header line without a colon
            // drops the connection with no reply.
            for (int i = 0; i < 32 && !(line = line(in)).isEmpty(); i++) {
                int colon = line.indexOf(':');
                if (colon < 0) return;
                String name = line.substring(0, colon).toLowerCase(Locale.ROOT); String value = line.substring(colon + 1).trim();
                // A Content-Length that does not parse drops the connection; a repeated header
                // overwrites the earlier value.
                if (name.equals("content-length")) try { length = Integer.parseInt(value); } catch (Exception e) { return; }
                if (name.equals("origin")) origin = value;
                if (name.equals("host")) authority = value;
            }
            // 32 行内没有以空行结束请求头时不处理
            if (line == null || !line.isEmpty()) return;
            if (length < 0 || length > 4096) return;
            if (!address().substring(7).equals(authority)) { reply(out, 403, "地址不符，请使用电视显示的网址。"); return; }
            // The request line must match exactly, so a path with a query string falls through to
            // 404.
            boolean accountPage = first.matches("(?:GET|POST) /account HTTP/1\\.[01]");
            boolean rootPage = first.matches("(?:GET|POST) / HTTP/1\\.[01]");
            if (!accountPage && !rootPage) { reply(out, 404, "页面不存在"); return; }
            if (accountPage && (accountReceiver == null || System.currentTimeMillis() > accountUntil)) { reply(out, 403, "请先在电视设置里打开手机填写账号。"); return; }
            // For example, a search sent at t and a page reload at t+30s shows the status; at
            // t+61s it is blank.
            if (first.startsWith("GET ")) { reply(out, 200, page(accountPage, !accountPage && System.currentTimeMillis() - searchSentAt < 60000 ? "已发送，电视将立即搜索；如正在准备播放，会在返回选片后搜索。" : "")); return; }
            // POST is accepted with no Origin header, with the literal "null", or with exactly
            // this server's own address.
            if (origin != null && !origin.equals("null") && !origin.equals(address())) { reply(out, 403, "请求来源不符，请从收藏的网址重新打开。"); return; }
            // Reads exactly Content-Length bytes; if the stream ends early, nothing is replied.
            byte[] body = new byte[length]; int read = 0; while (read < length) { int count = in.read(body, read, length - read); if (count == -1) break; read += count; } if (read != length) return;
            Map<String, String> form = new HashMap<>();
            try {
                // Fields without "=" are ignored and a repeated key keeps its last value; a
                // malformed percent escape raises IllegalArgumentException, which becomes a 400.
                for (String part : new String(body, StandardCharsets.UTF_8).split("&")) { String[] pair = part.split("=", 2); if (pair.length == 2) form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8")); }
            } catch (IllegalArgumentException e) { reply(out, 400, "输入格式错误"); return; }
            // A missing or stale token returns a fresh form carrying the current token, so the
            // user can simply resend.
            if (!(accountPage ? accountToken : formToken).equals(form.get("token"))) { reply(out, 403, page(accountPage, "电视连接已更新，本页已刷新，请重新发送。")); return; }
            if (accountPage) {
                String account = form.getOrDefault("username", "").trim(); String password = form.getOrDefault("password", ""); Receiver target = accountReceiver;
                // Checked again because the window may have closed since the first check;
                // closeAccount also resets the token to empty, so the token match alone does not
                // prove the page is still open. The local copy target keeps the receiver from
                // turning null before the call.
                if (target == null || System.currentTimeMillis() > accountUntil) { reply(out, 403, "账号填写已关闭，请在电视重新打开。"); return; }
                if (!valid(account) || !valid(password)) { reply(out, 400, page(true, "请填写有效的账号和密码")); return; }
                // Encoding each part separately means a colon inside the username or password
                // cannot shift the separator.
                String credential = Base64.getEncoder().encodeToString(account.getBytes(StandardCharsets.UTF_8)) + ":" + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
                // The account state is cleared before delivery, so the link works once; a second
                // POST is refused by the earlier deadline check.
                closeAccount(); target.text(credential); reply(out, 200, "账号已发送，电视正在连接。可以关闭此页。"); return;
            }
            String text = form.getOrDefault("text", "").trim();
            if (!valid(text)) { reply(out, 400, page(false, "请输入 1～120 字的片名")); return; }
            receiver.text(text); searchSentAt = System.currentTimeMillis();
            // The 303 to / makes the phone reload with GET, which shows the status line and keeps
            // a browser refresh from resending the title.
            out.write("HTTP/1.1 303 See Other\r\nLocation: /\r\nCache-Control: no-store\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush();
        }
    }

    /**
     * Returns bytes up to LF with every CR removed; once a line has buffered more than 2048 bytes
     * it throws, and end of stream before LF throws EOFException, which the accept loop swallows.
     */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); int next;
        while ((next = in.read()) != -1) { if (next == '\n') return out.toString("US-ASCII").replace("\r", ""); if (out.size() > 2048) throw new IOException(); out.write(next); }
        throw new EOFException();
    }

    /**
     * status is inserted as raw HTML, and every caller passes a literal string.
     */
    private String page(boolean account, String status) {
        return "<!doctype html><html lang=zh-CN><meta charset=utf-8><meta name=viewport content='width=device-width,initial-scale=1'><title>深空影院 · " + (account ? "账号" : "手机输入") + "</title><style>" +
                "body{font:20px system-ui;max-width:520px;margin:30px auto;padding:24px;background:#0d1420;color:#f5f8fc}input,button{font:inherit;box-sizing:border-box;width:100%;margin:12px 0;padding:15px;border-radius:12px;border:1px solid #43526b;background:#1b283c;color:white}button{background:#91e7d0;color:#101827;font-weight:700}.status{color:#91e7d0;line-height:1.5}p{font-size:17px;line-height:1.6;color:#b1bfd1}" +
                "</style><h1>深空影院</h1><h2>" + (account ? "连接资源账号" : "手机输入片名") + "</h2><div class=status>" + status + "</div><form method=post action=" + (account ? "/account" : "/") + " autocomplete=off><input type=hidden name=token value=" + (account ? accountToken : formToken) + ">" +
                (account ? "<label>账号 / 邮箱<input name=username maxlength=120 required autocomplete=off></label><label>密码<input name=password type=password maxlength=120 required autocomplete=new-password></label>" :
                        "<label>电影或剧集名称<input name=text maxlength=120 required autofocus placeholder='例如：伸冤人'></label>") +
                "<button>" + (account ? "保存到电视并连接" : "发送并在电视搜索") + "</button></form><p>" + (account ? "仅发送到当前电视，关闭电视上的填写窗口后失效。" : "无需配对码。可收藏本页或添加到手机主屏幕，连接同一网络并保持深空影院开启，即可连续发送片名。") + "</p></html>"; }

    /**
     * Every reply uses the reason phrase "Response"; the CSP allows no scripts, only inline
     * styles, and form posts to the same origin.
     */
    private static void reply(OutputStream out, int code, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + code + " Response\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length + "\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nContent-Security-Policy: default-src 'none'; style-src 'unsafe-inline'; form-action 'self'; frame-ancestors 'none'\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(body); out.flush();
    }

    /**
     * Requires 1 to 120 UTF-16 chars with no control characters; (?s) lets "." cross line breaks,
     * so a newline anywhere is caught.
     */
    private static boolean valid(String text) { return !text.isEmpty() && text.length() <= 120 && !text.matches("(?s).*[\\p{Cntrl}].*"); }

    /**
     * Each call makes a new token, so account pages opened earlier fail the token check; 300_000
     * ms gives five minutes.
     */
    synchronized String account(Receiver target) { accountReceiver = target; accountToken = UUID.randomUUID().toString(); accountUntil = System.currentTimeMillis() + 300_000; return address() + "/account"; }
    String address() { return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort(); }
    /**
     * close is reached both from owners and from the server thread after its loop ends.
     */
    public void close() { closed = true; closeAccount(); try { server.close(); } catch (IOException ignored) { } }
    synchronized void closeAccount() { accountReceiver = null; accountUntil = 0; accountToken = ""; }
}
