/*
 * Checks that a magnet URI is well formed and reduces it to three things: the URI, a lowercase hex
 * BTIH hash and a display name. It also turns task state codes into display text. parse splits the
 * query after the "magnet:?" prefix and sends each btih xt value to canonical. Every rejection is
 * thrown as IllegalArgumentException.
 */
package local.zidooprobe;

import java.net.URLDecoder;
import java.util.Locale;

/** Magnet link reduced to its URI, canonical BTIH hash and display name. */
final class MagnetLink {
    final String uri, hash, name;

    private MagnetLink(String uri, String hash, String name) {
        this.uri = uri; this.hash = hash; this.name = name;
    }

    /**
     * Either accepted form gives 40 lowercase hex digits: 32 base32 characters carry 160 bits,
     * which is 20 bytes. For example, "ME…" starts with 'M' = 12 and 'E' = 4, so the buffer is 388
     * with 10 bits, and 388 >> 2 = 97 gives "61".
     */
    static String canonical(String value) {
        if (value.matches("[0-9a-fA-F]{40}")) return value.toLowerCase(Locale.ROOT);
        if (!value.matches("[A-Za-z2-7]{32}")) throw new IllegalArgumentException("磁力资源标识无效");
        StringBuilder hash = new StringBuilder();
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        int buffer = 0, bits = 0;
        for (char c : value.toUpperCase(Locale.ROOT).toCharArray()) {
            // Bits shifted out of the int don't matter, because at most 12 unconsumed low bits are
            // ever read.
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) hash.append(String.format(Locale.ROOT, "%02x", (buffer >> (bits -= 8)) & 255));
        }
        return hash.toString();
    }

    /** Accepts only magnet links carrying a single BTIH hash. */
    static MagnetLink parse(String value) {
        String raw = value.trim();
        // Input is rejected if it exceeds 8192 characters, lacks a case-insensitive "magnet:?"
        // prefix, has a fragment, or contains CR, LF or NUL.
        if (raw.length() > 8192 || !raw.regionMatches(true, 0, "magnet:?", 0, 8)
                || raw.indexOf('#') >= 0 || raw.matches("(?s).*[\\r\\n\\x00].*"))
            throw new IllegalArgumentException("请输入完整磁力链接");
        try {
            String hash = "", name = "未命名资源";
            for (String part : raw.substring(8).split("&")) {
                String[] pair = part.split("=", 2);
                if (pair.length != 2) continue;
                String key = URLDecoder.decode(pair[0], "UTF-8");
                String item = URLDecoder.decode(pair[1], "UTF-8");
                // A later dn replaces an earlier one, with control characters stripped.
                if (key.equals("dn")) name = item.replaceAll("[\\p{Cntrl}]", "");
                if (key.equals("xt") && item.toLowerCase(Locale.ROOT).startsWith("urn:btih:")) {
                    String next = canonical(item.substring(9));
                    // Repeated xt values are allowed only when they canonicalize to the same hash.
                    if (!hash.isEmpty() && !hash.equals(next)) throw new IllegalArgumentException("磁力包含不同资源标识");
                    hash = next;
                }
            }
            if (hash.isEmpty()) throw new IllegalArgumentException("仅支持包含 BTIH 的磁力链接");
            // The prefix is rewritten in lowercase whatever case the input used, and the name is
            // capped at 160 characters.
            return new MagnetLink("magnet:?" + raw.substring(8), hash,
                    name.length() > 160 ? name.substring(0, 160) : name);
        } catch (IllegalArgumentException e) { throw e; }
        catch (Exception e) { throw new IllegalArgumentException("磁力格式错误"); }
    }

    /** Describes a task state code and its progress as display text. */
    static String state(int value, double progress) {
        // Progress is clamped to 0–100, a non-finite value counts as 0, and the int cast
        // truncates, so 42.9 shows as 42.
        if (value == 1) return "离线中 · " + (int) Math.max(0, Math.min(100,
                Double.isFinite(progress) ? progress : 0)) + "%";
        if (value == 2) return "离线完成";
        if (value == 0) return "等待离线";
        if (value == -1) return "离线失败";
        return "状态 " + value;
    }
}
