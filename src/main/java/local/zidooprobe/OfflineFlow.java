/*
 * Submits offline download tasks and finds a playable video in a finished task, reaching the
 * remote service only through the Source and Submitter callbacks. submit first calls find, which
 * pages through the existing tasks by magnet hash, and calls the submitter only when no task
 * matches and the Receipt allows it. locate turns a finished task's file id into a Target: one
 * video, a notice about a disc structure, a list of candidate videos, or a message when a size or
 * depth limit is reached. Both walks share one 30-second clock, checked around every remote call,
 * and stop when the thread is interrupted.
 */
package local.zidooprobe;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Retry-safe offline task submission and stable-resource discovery. */
final class OfflineFlow {
    interface Source { Page tasks(int page) throws Exception; Item file(String id) throws Exception; Files children(String id, int offset) throws Exception; }
    interface Submitter { void addOffline(MagnetLink link, String folder) throws Exception; }
    /**
     * pending() is recorded before the submitter runs and accepted() after it, so an interrupted
     * or failed submission leaves exists() true and blocks a second blind submission.
     */
    interface Receipt { boolean exists(); void pending() throws Exception; void accepted(); }

    static final class Task {
        final String hash, name, fileId;
        final int status;
        final double percent;
        Task(String hash, String name, int status, double percent, String fileId) {
            this.hash = hash.toLowerCase(Locale.ROOT); this.name = name; this.status = status; this.percent = percent; this.fileId = fileId;
        }
        /**
         * && binds tighter than ||, so status 0 or 1 always counts as waiting, while status 2
         * counts as waiting only while fileId is null or not a positive decimal id.
         */
        boolean waiting() { return status == 0 || status == 1 || status == 2 && !validId(fileId); }
    }

    static final class Item {
        final String id, name, pickcode, sha1; final boolean directory; final long size;
        Item(String id, String name, String pickcode, boolean directory) { this(id, name, pickcode, directory, "", 0L); }
        Item(String id, String name, String pickcode, boolean directory, String sha1, long size) {
            this.id = id; this.name = name; this.pickcode = pickcode; this.directory = directory; this.sha1 = sha1; this.size = size;
        }
        /**
         * Two files count as the same video only when both are files with the same positive size
         * and a 40-hex sha1 that matches ignoring case, so an empty sha1 never matches.
         */
        boolean sameContent(Item other) { return other != null && !directory && !other.directory && size > 0 && size == other.size && validHash(sha1) && sha1.equalsIgnoreCase(other.sha1); }
        boolean video() { return !directory && validId(id) && pickcode.matches("[A-Za-z0-9]+") && videoName(name); }
    }

    static final class Target {
        final Item root, video; final String message; final boolean unsupportedDisc; final List<Item> candidates;
        Target(Item root, Item video, String message) { this(root, video, message, false); }
        Target(Item root, Item video, String message, boolean unsupportedDisc) {
            // A null video gives an empty candidate list, and otherwise the video is the only
            // candidate.
            this(root, video, message, unsupportedDisc, video == null ? Collections.emptyList() : Collections.singletonList(video));
        }
        Target(Item root, Item video, String message, boolean unsupportedDisc, List<Item> candidates) {
            this.root = root; this.video = video; this.message = message; this.unsupportedDisc = unsupportedDisc; this.candidates = Collections.unmodifiableList(new ArrayList<>(candidates));
        }
    }

    static final class Page {
        final List<Task> tasks; final int number, pages;
        Page(List<Task> tasks, int number, int pages) { this.tasks = tasks; this.number = number; this.pages = pages; }
    }

    static final class Files {
        final List<Item> items; final int count;
        Files(List<Item> items, int count) { this.items = items; this.count = count; }
    }

    static final class NotReady extends IOException { NotReady(String message) { super(message); } }

    /**
     * Returns the existing task when one matches the magnet hash, or null after a new submission.
     * With an existing receipt, resume must be true before it submits again.
     */
    static Task submit(Source source, Submitter submitter, Receipt receipt, MagnetLink magnet, String folder, boolean resume)
            throws Exception {
        Task task = find(source, magnet.hash);
        if (task != null) return task;
        if (receipt.exists() && !resume) throw new IOException("先前提交结果待确认，请先查询任务；不会重复提交");
        receipt.pending();
        // Interruption is checked after the receipt is marked pending, so a cancel at this point
        // still leaves the pending mark in place.
        if (Thread.currentThread().isInterrupted()) throw new IOException("提交已取消，请查询任务确认");
        submitter.addOffline(magnet, folder);
        receipt.accepted();
        return null;
    }

    static Task find(Source source, String hash) throws Exception {
        if (!validHash(hash)) throw new IOException("无效任务标识");
        // pages starts at 1 and rises to the largest count any page reports. seen holds every hash
        // from earlier pages so that a shifted listing can be detected.
        long start = System.nanoTime(); Set<String> seen = new HashSet<>(); int page = 1, pages = 1;
        while (page <= pages) {
            budget(start); if (page > 50) throw new IOException("任务超过 50 页，尚未完成查重；未提交新任务");
            Page found = source.tasks(page); budget(start);
            // The page number must be echoed back. An empty listing may report 0 pages on page 1:
            // pages stays 1, page becomes 2, and the loop ends with null.
            if (found.number != page || found.pages < 0 || found.pages < page && !(page == 1 && found.pages == 0 && found.tasks.isEmpty()))
                throw new IOException("任务分页发生变化，请重新查询");
            pages = Math.max(pages, found.pages); if (found.tasks.isEmpty() && pages > 1) throw new IOException("任务分页不完整，请重新查询");
            for (Task task : found.tasks) {
                if (!validHash(task.hash)) continue;
                if (task.hash.equalsIgnoreCase(hash)) return task;
                // A hash seen twice means the tasks moved between page requests.
                if (!seen.add(task.hash)) throw new IOException("任务分页发生变化，请重新查询");
            }
            page++;
        }
        return null;
    }

    static boolean validHash(String hash) { return hash != null && hash.matches("(?i)[0-9a-f]{40}"); }
    static boolean validId(String id) { return id != null && id.matches("[1-9][0-9]*"); }
    static boolean videoName(String name) { return name.toLowerCase(Locale.ROOT).matches(".*\\.(mp4|mkv|avi|mov|m2ts|ts|mpg|mpeg|wmv|flv|webm|iso)$"); }
    static boolean mainVideo(Item item) { return item.video() && !supplementalName(item.name); }
    static boolean discStructure(Item item) {
        String name = item.name.toLowerCase(Locale.ROOT);
        return item.directory
                ? name.equals("bdmv") || name.equals("certificate") || name.equals("video_ts")
                : name.endsWith(".iso") || name.endsWith(".bdmv") || name.endsWith(".mpls") || name.endsWith(".clpi") || name.endsWith(".ifo");
    }
    static Target discTarget(Item root) {
        return new Target(root, null, "此原盘版本无法自动播放，请返回更换清晰度", true);
    }

    static Target locate(Source source, String fileId) throws Exception {
        // NotReady marks a state the caller can retry later, unlike the plain IOExceptions.
        if (!validId(fileId)) throw new NotReady("任务已完成，正在等待 115 提供本资源文件位置");
        long start = System.nanoTime(); Item root = source.file(fileId); budget(start);
        if (root == null || !fileId.equals(root.id)) throw new IOException("115 返回的文件与任务不一致，请稍后刷新");
        if (discStructure(root)) return discTarget(root);
        if (!root.directory) {
            if (!mainVideo(root)) throw new IOException("本任务输出暂不是可播放正片，请选择其他版本");
            return new Target(root, root, "视频已就绪");
        }
        // folders and depths are parallel queues that stay in step. tree records every folder
        // already queued, so a folder reached twice ends the scan.
        ArrayDeque<String> folders = new ArrayDeque<>(); ArrayDeque<Integer> depths = new ArrayDeque<>(); Set<String> tree = new HashSet<>();
        folders.add(fileId); depths.add(0); tree.add(fileId); List<Item> found = new ArrayList<>(); Item first = null; boolean multiple = false;
        int requests = 0, scanned = 0;
        while (!folders.isEmpty()) {
            // page is reset for each folder, so duplicate ids are checked only across the pages of
            // one folder.
            String folder = folders.remove(); int depth = depths.remove(); Set<String> page = new HashSet<>(); int offset = 0;
            while (true) {
                budget(start); if (++requests > 50) return new Target(root, null, "资源目录较大，请选择视频或文件夹");
                Files files = source.children(folder, offset); budget(start);
                // Rejects a count smaller than the items seen so far, for example offset 30 with
                // 20 items and count 40. It also rejects an empty page when the count says more
                // items remain.
                if (files.count < files.items.size() + offset || files.items.isEmpty() && files.count > offset)
                    throw new IOException("资源目录分页尚未完整，请稍后刷新");
                for (Item item : files.items) {
                    if (++scanned > 1000) return new Target(root, null, "资源目录较大，请选择视频或文件夹");
                    if (!validId(item.id) || !page.add(item.id)) throw new IOException("资源目录发生变化，请稍后刷新");
                    if (discStructure(item)) return discTarget(root);
                    if (item.directory) {
                        // Folders deeper than 8 levels, or a folder id seen again, end the search
                        // with a message to choose manually.
                        if (depth >= 8 || !tree.add(item.id)) return new Target(root, null, "资源目录层级较深，请选择视频或文件夹");
                        folders.add(item.id); depths.add(depth + 1);
                    } else if (mainVideo(item)) {
                        // first always holds the last video found, so each new video is compared
                        // only with the one before it.
                        if (first != null && !first.sameContent(item)) multiple = true;
                        found.add(item); first = item;
                    }
                }
                offset += files.items.size();
                if (offset >= files.count) break;
            }
        }
        // The candidates are all the main videos found, including any with the same content.
        if (multiple) return new Target(root, null, "资源包含多个视频，请选择正片或集数", false, found);
        if (first == null) throw new NotReady("任务已完成，资源目录尚未出现可播放视频，请稍后刷新");
        return new Target(root, first, "已找到本资源唯一的视频");
    }

    static boolean supplementalName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // English tags and the listed terms match only as whole tokens bounded by spaces, dots,
        // underscores, hyphens, brackets, parentheses or the ends of the name. The other Chinese
        // terms match anywhere in the name.
        return lower.matches(".*(?:^|[ ._\\-\\[\\]()])(?:sample|trailer|featurette|bonus|advertisement|promo|广告|广告视频|宣传片)(?:[ ._\\-\\[\\]()]|$).*|.*(?:预告片|花絮|样片|制作特辑).*");
    }

    private static void budget(long start) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("查询已取消");
        // 30_000_000_000 ns is 30 seconds, measured from the start passed in by find or locate.
        if (System.nanoTime() - start > 30_000_000_000L) throw new IOException("查询超过时间限制，请稍后刷新；尚未确认结果");
    }
    /**
     * Only the text -1, 0, 1 or 2 is parsed. Anything else, including null (which becomes "null"),
     * maps to Integer.MIN_VALUE.
     */
    static int status(Object value) { String text = String.valueOf(value); return text.matches("-1|0|1|2") ? Integer.parseInt(text) : Integer.MIN_VALUE; }
}
