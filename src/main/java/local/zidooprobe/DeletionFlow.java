/*
 * Removes a cloud download record and the film file it points to, checking each step against the
 * backend before and after it acts. remove validates the inputs and asks adopt to reconcile the
 * caller's file id with the one the task reports. It checks the file's location with validate,
 * then deletes the task, then the file, re-reading each to confirm it is gone. Backend.account()
 * is called before every read or removal, and taskVerified and fileVerified record progress.
 */
package local.zidooprobe;

import java.io.IOException;

final class DeletionFlow {
    interface Backend {
        void account() throws Exception;
        OfflineFlow.Task task(String hash) throws Exception;
        Location file(String id) throws Exception;
        void removeTask(String hash) throws Exception;
        void removeFile(String id) throws Exception;
        void taskVerified() throws Exception;
        void fileVerified() throws Exception;
        void remember(String id, String path) throws Exception;
    }

    static final class Location {
        final String id;
        final String parent;
        Location(String id, String parent) { this.id = id; this.parent = parent; }
    }

    // With askFirst set, stops before each removal so the user can confirm continuing.
    static boolean remove(Backend backend, String binding, String file, String directory,
                          boolean askFirst) throws Exception {
        // The binding must be a valid hash and the directory all digits. The file may be empty,
        // meaning not yet known, or a valid id.
        if (!OfflineFlow.validHash(binding) || file == null || (!file.isEmpty()
                && !OfflineFlow.validId(file))
                || directory == null || !directory.matches("[0-9]+")) {
            throw new IOException("影片关联未确认，未执行删除");
        }
        backend.account();
        OfflineFlow.Task recorded = backend.task(binding);
        String target = adopt(recorded, binding, file, directory);
        // When no file id was resolved but a task exists, the task is read once more to pick up a
        // file id the first read lacked.
        if (target.isEmpty() && recorded != null) {
            backend.account();
            recorded = backend.task(binding);
            target = adopt(recorded, binding, target, directory);
        }
        // With no usable id, only the task is removed and the method returns false.
        boolean fileKnown = OfflineFlow.validId(target);
        boolean fileGone = false;
        if (fileKnown) {
            backend.account();
            Location current = backend.file(target);
            fileGone = current == null;
            if (current != null) {
                validate(target, directory, current);
                // The id is remembered with its parent, or with an empty parent when the file is
                // already gone, before anything is removed.
                backend.remember(target, current.parent);
            } else {
                backend.remember(target, "");
            }
        }
        if (recorded != null) {
            // With askFirst, this throws before any removal, so no removal has happened yet.
            if (askFirst) throw new IOException("云下载记录尚未清理，请选择继续删除");
            backend.account();
            backend.removeTask(binding); backend.account();
            // The re-read confirms the task is gone; if it is still there, this throws before the
            // file is touched.
            if (backend.task(binding) != null) {
                throw new IOException("云下载记录仍待确认，请稍后检查");
            }
        }
        backend.taskVerified();
        if (fileKnown && !fileGone) {
            if (askFirst) throw new IOException("影片文件尚未删除，请选择继续删除");
            // The file is fetched and validated again right before removal because it may have
            // moved since the first check. If it vanished meanwhile, removal is skipped but
            // absence is still confirmed.
            backend.account(); Location current = backend.file(target);
            if (current != null) { validate(target, directory, current); backend.removeFile(target); }
            backend.account();
            if (backend.file(target) != null) {
                throw new IOException("影片文件仍待确认，请稍后检查");
            }
        }
        if (fileKnown) backend.fileVerified();
        backend.account();
        // A final read catches a task record that reappeared while the file was being removed.
        if (backend.task(binding) != null) {
            throw new IOException("检测到新的云下载记录，请重新检查删除结果");
        }
        return fileKnown;
    }

    /**
     * Throws if the task's hash differs ignoring case, or if the task points to a different file
     * than the caller gave. Otherwise it returns the task's valid file id, or the caller's. For
     * example, file "" with task fileId "123" yields "123". It also rejects a target equal to the
     * save directory.
     */
    private static String adopt(OfflineFlow.Task task, String binding, String file,
                                String directory) throws IOException {
        if (task != null) {
            if (!binding.equalsIgnoreCase(task.hash)) {
                throw new IOException("云下载记录不一致，未执行删除");
            }
            if (OfflineFlow.validId(task.fileId)) {
                if (!file.isEmpty() && !file.equals(task.fileId)) {
                    throw new IOException("云下载记录已对应其他文件，未执行删除");
                }
                file = task.fileId;
            }
        }
        if (!file.isEmpty() && file.equals(directory)) {
            throw new IOException("不能删除影片保存目录，请只移除本机记录");
        }
        return file;
    }

    /**
     * The backend's id must match the file, and its parent must be numeric and differ from the
     * file. The file must not be the save directory.
     */
    private static void validate(String file, String directory, Location location) throws IOException {
        if (!file.equals(location.id) || file.equals(directory)
                || location.parent == null || !location.parent.matches("[0-9]+")
                || file.equals(location.parent)) {
            throw new IOException("影片文件关联尚未确认，未执行删除");
        }
    }
}
