/*
 * Persists catalog snapshots as one binary file per key, named by the SHA-256 hex of the key, so
 * CatalogResultCache can refill memory from disk on a miss. Reads run synchronously under the
 * object lock and turn anything malformed, out of range, expired or followed by extra bytes into a
 * null result. Writes are encoded in memory and then handed to a single daemon thread, which
 * writes a temp file, moves it over the key's file and trims the oldest files to stay within the
 * count and byte limits. A generation counter, read and changed under the lock, lets remove and
 * removePrefix discard puts that were queued before them.
 */
package local.zidooprobe;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

final class CatalogDiskCache {
    /** File header, "CAT1" in ASCII. */
    private static final int MAGIC = 0x43415431;
    /** Five minutes, the same as CatalogResultCache.TTL. */
    private static final long TTL = CatalogResultCache.TTL;
    private final File directory;
    private final int capacity;
    /**
     * Caps a single file's size on both read and write, and the total size of all files in trim.
     */
    private final int byteLimit;
    private final WallClock clock;
    /**
     * One thread, so queued writes run in the order put was called; daemon, so a pending write
     * does not keep the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "catalog-cache"); thread.setDaemon(true); return thread;
    });
    /**
     * Bumped by every remove and removePrefix; a queued put compares it with the value captured
     * when it was scheduled.
     */
    private long generation;

    /**
     * Millisecond time source for created stamps and TTL checks; the three-argument constructor
     * uses System.currentTimeMillis.
     */
    interface WallClock { long now(); }

    CatalogDiskCache(File directory, int capacity, int byteLimit) {
        this(directory, capacity, byteLimit, System::currentTimeMillis);
    }

    CatalogDiskCache(File directory, int capacity, int byteLimit, WallClock clock) {
        this.directory = directory;
        this.capacity = capacity;
        this.byteLimit = byteLimit;
        this.clock = clock;
    }

    /**
     * Returns null on any miss or rejection instead of throwing; the returned snapshot carries its
     * age measured from the created time stored in the file.
     */
    synchronized CatalogResultCache.Snapshot get(String key) {
        try {
            File file = file(key);
            // Checking the length before opening means a file larger than the limit is never read.
            if (!file.isFile() || file.length() > byteLimit) return null;
            try (DataInputStream data = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                // The full key is stored in the file and compared, so a file whose stored key
                // differs from the requested one is a miss.
                if (data.readInt() != MAGIC || !read(data).equals(key)) return null;
                long created = data.readLong();
                long age = clock.now() - created;
                // Negative age means the clock went back; for example created 1,000 and now
                // 301,000 gives age 300,000, equal to TTL, so the file is deleted.
                if (age < 0 || age >= TTL) {
                    file.delete();
                    return null;
                }
                boolean partial = data.readBoolean(), more = data.readBoolean();
                int counts = bounded(data.readInt(), 0, 8);
                Map<String, Integer> sourceCounts = new HashMap<>();
                while (counts-- > 0) {
                    sourceCounts.put(read(data), bounded(data.readInt(), 0, 5000));
                }
                // At least one row is required, so a file with no rows is rejected, matching the
                // memory cache, which never keeps empty snapshots.
                int rowCount = bounded(data.readInt(), 1, 5000);
                List<MagnetSearch.Result> rows = new ArrayList<>();
                while (rowCount-- > 0) {
                    MagnetSearch.Result row = readRow(data);
                    int alternates = bounded(data.readInt(), 0, 16);
                    while (alternates-- > 0) row.alternates.add(readRow(data));
                    rows.add(row);
                }
                // Requiring end of stream here makes a file with trailing bytes count as corrupt.
                return data.read() == -1
                        ? new CatalogResultCache.Snapshot(rows, partial, more, sourceCounts, age) : null;
            }
        } catch (Exception rejected) {
            return null;
        }
    }

    /**
     * Time and generation are captured on the caller's thread, so the stored created time is when
     * put was called, not when the write ran; the method returns before the file exists, and flush
     * waits for it.
     */
    void put(String key, CatalogResultCache.Snapshot value) {
        long now = clock.now(), writeGeneration;
        synchronized (this) { writeGeneration = generation; }
        writer.execute(() -> {
            synchronized (this) {
                // A remove since scheduling invalidates this write.
                if (writeGeneration != generation) return;
                File temp = null;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream data = new DataOutputStream(bytes);
                    data.writeInt(MAGIC); write(data, key); data.writeLong(now);
                    data.writeBoolean(value.partial); data.writeBoolean(value.more);
                    data.writeInt(value.sourceCounts.size());
                    for (Map.Entry<String, Integer> source : value.sourceCounts.entrySet()) {
                        write(data, source.getKey()); data.writeInt(source.getValue());
                    }
                    data.writeInt(value.rows.size());
                    for (MagnetSearch.Result row : value.rows) {
                        writeRow(data, row); data.writeInt(row.alternates.size());
                        for (MagnetSearch.Result alternate : row.alternates) writeRow(data, alternate);
                    }
                    data.flush();
                    // An encoding over the byte limit is dropped without touching any existing
                    // file for the key.
                    if (bytes.size() > byteLimit) return;
                    directory.mkdirs();
                    // Writing to a temp file in the same directory first lets the atomic move
                    // replace the target, so get never sees a half-written file.
                    temp = File.createTempFile("pending-", ".tmp", directory);
                    try (FileOutputStream out = new FileOutputStream(temp)) { bytes.writeTo(out); }
                    Files.move(temp.toPath(), file(key).toPath(), StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.ATOMIC_MOVE);
                    // Cleared so the finally block does not delete the file that now sits at the
                    // key's name.
                    temp = null;
                    // Trimming after every successful write keeps the directory within capacity
                    // and byteLimit.
                    trim();
                } catch (Exception rejected) {
                } finally {
                    // Any failure is swallowed; this removes a temp file left by a failed write or
                    // move.
                    if (temp != null) temp.delete();
                }
            }
        });
    }

    /**
     * The generation bump cancels every put still queued, not only puts for this key.
     */
    synchronized void remove(String key) {
        generation++;
        try { file(key).delete(); } catch (Exception rejected) {}
    }

    synchronized void removePrefix(String prefix) {
        generation++;
        for (File file : files()) {
            try (DataInputStream data = new DataInputStream(new FileInputStream(file))) {
                // A file is kept only when its header matches and its key lacks the prefix; a
                // foreign header or an unreadable file is deleted as well.
                if (data.readInt() == MAGIC && !read(data).startsWith(prefix)) continue;
            } catch (Exception unreadable) {}
            file.delete();
        }
    }

    /**
     * The executor has one thread, so when this empty task finishes every earlier put has run; a
     * TimeoutException is thrown after five seconds.
     */
    void flush() throws Exception { writer.submit(() -> {}).get(5, TimeUnit.SECONDS); }

    private File file(String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        // Masking with 255 gives 0..255, so each byte becomes exactly two hex digits and the name
        // is 64 characters plus ".bin".
        for (byte value : digest) name.append(String.format(Locale.ROOT, "%02x", value & 255));
        return new File(directory, name + ".bin");
    }

    private File[] files() {
        File[] files = directory.listFiles((folder, name) -> name.endsWith(".bin"));
        // listFiles returns null when the directory is missing or cannot be read; that case is
        // treated as empty.
        return files == null ? new File[0] : files;
    }

    /**
     * Sorts oldest modification first and deletes from there until both the file count and the
     * total bytes are within limits; for example capacity 48 and 50 small files deletes the two
     * oldest.
     */
    private void trim() {
        File[] files = files();
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        long bytes = 0;
        for (File file : files) bytes += file.length();
        int count = files.length;
        for (File file : files) {
            if (count <= capacity && bytes <= byteLimit) break;
            bytes -= file.length(); count--; file.delete();
        }
    }

    /**
     * Throwing IOException lets get's catch turn an out-of-range value into a miss, and makes put
     * abandon a snapshot holding a string over 65536 bytes.
     */
    private static int bounded(int value, int minimum, int maximum) throws IOException {
        if (value < minimum || value > maximum) throw new IOException();
        return value;
    }
    private static String read(DataInputStream data) throws IOException {
        byte[] bytes = new byte[bounded(data.readInt(), 0, 65536)];
        data.readFully(bytes); return new String(bytes, StandardCharsets.UTF_8);
    }
    private static void write(DataOutputStream data, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        bounded(bytes.length, 0, 65536); data.writeInt(bytes.length); data.write(bytes);
    }
    /**
     * Field order must match writeRow exactly: four strings, an episode flag, then group, season,
     * start and end, each number limited to 0..999 on read.
     */
    private static MagnetSearch.Result readRow(DataInputStream data) throws IOException {
        String title = read(data), path = read(data), detail = read(data), poster = read(data);
        EpisodeInfo episode = data.readBoolean()
                ? new EpisodeInfo(read(data), bounded(data.readInt(), 0, 999), bounded(data.readInt(), 0, 999),
                bounded(data.readInt(), 0, 999)) : null;
        return new MagnetSearch.Result(title, path, detail, poster, episode);
    }
    private static void writeRow(DataOutputStream data, MagnetSearch.Result row) throws IOException {
        write(data, row.title); write(data, row.path); write(data, row.detail); write(data, row.poster);
        data.writeBoolean(row.episode != null);
        if (row.episode != null) {
            write(data, row.episode.group); data.writeInt(row.episode.season);
            data.writeInt(row.episode.start); data.writeInt(row.episode.end);
        }
    }
}
