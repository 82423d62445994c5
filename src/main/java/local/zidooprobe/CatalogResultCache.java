/*
 * Keeps search result snapshots in memory for five minutes, bounded by an entry count and an
 * estimated weight, with least recently used entries evicted first. An optional CatalogDiskCache
 * backs it: get falls back to disk on a memory miss and re-inserts the result with its original
 * creation time, while put and the remove methods mirror their change to disk. Rows are copied
 * when stored and when returned, so callers never share lists with the cache. Every non-private
 * instance method synchronizes on the cache.
 */
package local.zidooprobe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CatalogResultCache {
    interface Clock { long now(); }
    static final long TTL = 5 * 60_000L;
    private final Clock clock;
    private final int capacity;
    private final int maxWeight;
    /**
     * Access order is on, so get moves an entry to the end and the first key in iteration is the
     * least recently used.
     */
    private final LinkedHashMap<String, Entry> entries =
            new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Sum of the weights of the entries currently in the map.
     */
    private int weight;
    private CatalogDiskCache disk;

    CatalogResultCache(Clock clock, int capacity, int maxWeight) {
        this.clock = clock;
        this.capacity = capacity;
        this.maxWeight = maxWeight;
    }

    synchronized Snapshot get(String key) {
        Entry entry = entries.get(key);
        if (entry == null && disk != null) {
            Snapshot stored = disk.get(key);
            if (stored != null) {
                remember(key, stored.rows, stored.partial, stored.more,
                        stored.sourceCounts, clock.now() - stored.ageMs);
                entry = entries.get(key);
            }
        }
        if (entry == null) return null;
        long age = clock.now() - entry.created;
        // Expired entries are also deleted from disk through remove.
        if (age < 0 || age >= TTL) { remove(key); return null; }
        Snapshot source = entry.value;
        return new Snapshot(copy(source.rows), source.partial, source.more,
                new HashMap<>(source.sourceCounts), age);
    }

    synchronized void put(String key, List<MagnetSearch.Result> rows,
                          boolean partial, boolean more, Map<String, Integer> sourceCounts) {
        remember(key, rows, partial, more, sourceCounts, clock.now());
        Entry entry = entries.get(key);
        // Only snapshots that were actually kept are written to disk; one that was not also drops
        // the key's old file.
        if (disk != null && entry != null) disk.put(key, entry.value);
        else if (disk != null) disk.remove(key);
    }

    private void remember(String key, List<MagnetSearch.Result> rows,
                          boolean partial, boolean more, Map<String, Integer> sourceCounts,
                          long created) {
        removeMemory(key);
        // The old entry is already gone, so an empty key or an empty row list leaves nothing
        // cached for the key.
        if (key.isEmpty() || rows.isEmpty()) return;
        List<MagnetSearch.Result> copied = copy(rows);
        int cost = 0;
        for (MagnetSearch.Result row : copied) {
            cost += cost(row);
            for (MagnetSearch.Result alternate : row.alternates) cost += cost(alternate);
            // A snapshot whose own cost exceeds maxWeight is never stored; checking after each row
            // stops counting early.
            if (cost > maxWeight) return;
        }
        entries.put(key, new Entry(new Snapshot(copied, partial, more,
                new HashMap<>(sourceCounts), 0), created, cost));
        weight += cost;
        // The new entry sits last and its cost is within maxWeight, so older entries are evicted
        // before it.
        while (entries.size() > capacity || weight > maxWeight) {
            removeMemory(entries.keySet().iterator().next());
        }
    }

    synchronized void remove(String key) {
        removeMemory(key);
        if (disk != null) disk.remove(key);
    }
    private void removeMemory(String key) {
        Entry old = entries.remove(key);
        if (old != null) weight -= old.weight;
    }

    synchronized void removePrefix(String prefix) {
        for (String key : new ArrayList<>(entries.keySet())) {
            if (key.startsWith(prefix)) removeMemory(key);
        }
        if (disk != null) disk.removePrefix(prefix);
    }

    synchronized void storage(File directory) {
        // Only the first call creates a disk cache; maxWeight is reused as its per-file and total
        // byte limit.
        if (disk == null) disk = new CatalogDiskCache(directory, capacity, maxWeight);
    }
    synchronized void storage(CatalogDiskCache cache) { disk = cache; }

    /**
     * Builds new Result objects for every row and every alternate, while field values such as
     * episode stay shared.
     */
    static List<MagnetSearch.Result> copy(List<MagnetSearch.Result> source) {
        List<MagnetSearch.Result> copied = new ArrayList<>(source.size());
        for (MagnetSearch.Result row : source) {
            MagnetSearch.Result copy = copy(row);
            for (MagnetSearch.Result alternate : row.alternates) copy.alternates.add(copy(alternate));
            copied.add(copy);
        }
        return copied;
    }

    private static MagnetSearch.Result copy(MagnetSearch.Result source) {
        return new MagnetSearch.Result(source.title, source.path, source.detail,
                source.poster, source.episode);
    }

    /**
     * Estimates memory as 128 plus two per character; a title of 10, path of 20, empty detail and
     * poster and no episode cost 188.
     */
    private static int cost(MagnetSearch.Result result) {
        return 128 + 2 * (result.title.length() + result.path.length()
                + result.detail.length() + result.poster.length()
                + (result.episode == null ? 0 : result.episode.group.length()));
    }

    static final class Snapshot {
        final List<MagnetSearch.Result> rows;
        final boolean partial, more;
        final Map<String, Integer> sourceCounts;
        /**
         * Age at the moment of reading; snapshots held in memory store 0 here.
         */
        final long ageMs;
        Snapshot(List<MagnetSearch.Result> rows, boolean partial, boolean more,
                 Map<String, Integer> sourceCounts, long ageMs) {
            this.rows = rows;
            this.partial = partial;
            this.more = more;
            this.sourceCounts = sourceCounts;
            this.ageMs = ageMs;
        }
    }

    private static final class Entry {
        final Snapshot value;
        final long created;
        final int weight;
        Entry(Snapshot value, long created, int weight) {
            this.value = value;
            this.created = created;
            this.weight = weight;
        }
    }
}
