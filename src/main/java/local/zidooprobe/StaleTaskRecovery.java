/*
 * Removes a finished offline task whose file has gone from storage, rechecking state at each step.
 * Only a snapshot with a valid hash, a valid file id and status 2 is accepted, and the file must
 * be reported missing. The task is re-read and deleted only if hash, status and file id still
 * match, then read again to confirm it is gone; any mismatch throws IOException. backend.account()
 * runs before each backend phase.
 */
package local.zidooprobe;

import java.io.IOException;

final class StaleTaskRecovery {
    interface Backend {
        void account() throws Exception;
        boolean missing(String fileId) throws Exception;
        OfflineFlow.Task task(String hash) throws Exception;
        void removeTask(String hash) throws Exception;
    }

    static void remove(Backend backend, OfflineFlow.Task snapshot) throws Exception {
        if (snapshot == null || !OfflineFlow.validHash(snapshot.hash)
                || snapshot.status != 2 || !OfflineFlow.validId(snapshot.fileId)) {
            throw new IOException("影片准备状态已改变，请重试");
        }
        backend.account();
        if (!backend.missing(snapshot.fileId)) {
            throw new IOException("影片仍在云盘，请重新播放");
        }
        OfflineFlow.Task current = backend.task(snapshot.hash);
        // A task that is already absent skips removal but still goes through the final check.
        if (current != null) {
            if (!snapshot.hash.equals(current.hash) || current.status != 2
                    || !snapshot.fileId.equals(current.fileId)) {
                throw new IOException("影片准备状态已改变，请重试");
            }
            backend.account();
            backend.removeTask(snapshot.hash);
        }
        backend.account();
        if (backend.task(snapshot.hash) != null) {
            throw new IOException("影片记录仍在更新，请稍后重试");
        }
    }
}
