/*
 * Issues single-use playback tickets tied to an account and a file. put discards all older tickets
 * and returns a random id that is valid for 20 seconds. take removes the ticket whatever the
 * outcome and returns its file only if it has not expired and both the account and the file id
 * match; otherwise it returns null.
 */
package local.zidooprobe;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class PlaybackTicket {
    private static final Map<String, PlaybackTicket> tickets = new HashMap<>();
    final String account;
    final OfflineFlow.Item file;
    final long expires;

    PlaybackTicket(String account, OfflineFlow.Item file) {
        this.account = account; this.file = file;
        // Monotonic time, so wall-clock changes do not affect the 20-second lifetime.
        expires = System.nanoTime() + 20_000_000_000L;
    }

    static synchronized String put(String account, OfflineFlow.Item file) {
        // Only the most recent ticket stays valid.
        tickets.clear();
        String id = UUID.randomUUID().toString();
        tickets.put(id, new PlaybackTicket(account, file));
        return id;
    }

    static synchronized OfflineFlow.Item take(String id, String account, String fileId) {
        PlaybackTicket ticket = tickets.remove(id);
        return ticket != null && System.nanoTime() < ticket.expires
            && ticket.account.equals(account) && ticket.file.id.equals(fileId)
            ? ticket.file : null;
    }
}
