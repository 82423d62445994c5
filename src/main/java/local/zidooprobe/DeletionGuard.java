/*
 * Checks before a deletion that the account hash equals the one validated earlier, and that the
 * binding is a resolved file id distinct from the unresolved value. The directory must be a
 * numeric id unequal to the binding, and any failure throws with a user-facing message.
 */
package local.zidooprobe;

import java.io.IOException;

final class DeletionGuard {
    static void validate(String hash, String validatedHash, String binding,
                         String unresolvedBinding, String resolvedFile, String directory)
            throws IOException {
        // Only 64 lowercase hex characters pass; uppercase hex is rejected.
        if (hash == null || !hash.matches("[a-f0-9]{64}") || !hash.equals(validatedHash)) {
            throw new IOException("账号已改变，请返回播放记录重试");
        }
        if (!OfflineFlow.validId(binding) || binding.equals(unresolvedBinding)
                || !binding.equals(resolvedFile)) {
            throw new IOException("影片文件关联尚未确认，未执行删除");
        }
        if (directory == null || !directory.matches("[0-9]+") || binding.equals(directory)) {
            throw new IOException("影片所在目录尚未确认，未执行删除");
        }
    }
}
