// Stand-in for the 115 video host (cdnfhnfile.115cdn.net) that proapi downurl names. It serves a
// file's bytes, generated from the file's id (the same bytes on every request), for links downurl
// handed out: one byte range (a-b, a-, -n) gives 206 with Content-Range, no Range gives 200, a range
// past the end 416. ETag and Last-Modified stay the same for a file; an unknown link, or a file gone
// since, answers 403 (an expired address, which the relay refreshes).
package local.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Cloud115Video {
    private Cloud115Video() {}

    static void serve(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Cloud115.Node node = parts.length >= 3 ? Cloud115.linked(parts[1], parts[2]) : null;
        if (node == null || node.dir) { LocalServer.send(exchange, 403, "text/plain", "link expired"); return; }
        long size = node.size, start = 0, end = size - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher match = Pattern.compile("bytes=([0-9]{0,18})-([0-9]{0,18})").matcher(range == null ? "" : range.trim());
        boolean partial = match.matches() && !(match.group(1).isEmpty() && match.group(2).isEmpty());
        Headers headers = exchange.getResponseHeaders();
        if (partial) {
            if (match.group(1).isEmpty()) start = Math.max(0, size - Long.parseLong(match.group(2)));
            else { start = Long.parseLong(match.group(1)); if (!match.group(2).isEmpty()) end = Math.min(end, Long.parseLong(match.group(2))); }
            if (start >= size || start > end) {
                headers.set("Content-Range", "bytes */" + size);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        String lower = node.name.toLowerCase();
        headers.set("Content-Type", lower.endsWith(".mkv") ? "video/x-matroska" : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        headers.set("Accept-Ranges", "bytes");
        headers.set("ETag", "\"" + node.sha + "\"");
        headers.set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochSecond(node.time).atZone(ZoneOffset.UTC)));
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(partial ? 206 : 200, head ? -1 : end - start + 1);
        if (head) return;
        // 64 KiB blocks, each drawn from a generator seeded by the file id and the block number.
        byte[] block = new byte[65536];
        try (OutputStream out = exchange.getResponseBody()) {
            for (long at = start; at <= end; ) {
                new Random(Long.parseLong(node.id) * 1_000_003L + at / block.length).nextBytes(block);
                int offset = (int) (at % block.length), count = (int) Math.min(block.length - offset, end - at + 1);
                out.write(block, offset, count);
                at += count;
            }
        }
    }
}
