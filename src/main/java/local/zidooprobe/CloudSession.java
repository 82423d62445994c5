/*
 * Keeps a process-wide record of rejected credentials as SHA-256 hex digests, capped at the 16
 * most recently added. reject() records one, accept() clears it, and require() throws Expired
 * while it is recorded.
 */
package local.zidooprobe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashSet;
import java.util.Locale;

final class CloudSession {
  static final String MESSAGE = "115 登录已失效，请重新扫码连接";
  private static final LinkedHashSet<String> rejected = new LinkedHashSet<>();

  static synchronized void accept(String credential) {
    rejected.remove(key(credential));
  }

  static synchronized boolean expired(String credential) {
    // Null or empty credentials never count as expired.
    return credential != null && !credential.isEmpty() && rejected.contains(key(credential));
  }

  static boolean expiredCode(int code) {
    return code == 990001;
  }

  private static String key(String credential) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(credential.getBytes(StandardCharsets.UTF_8));
      StringBuilder key = new StringBuilder();
      // Each byte becomes two lowercase hex digits, giving 64 characters.
      for (byte value : digest) key.append(String.format(Locale.ROOT, "%02x", value & 0xff));
      return key.toString();
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  static synchronized void reject(String credential) {
    if (credential == null || credential.isEmpty()) return;
    // Insertion order lets the loop below evict the oldest keys; re-adding an existing key does
    // not refresh its position.
    rejected.add(key(credential));
    while (rejected.size() > 16) rejected.remove(rejected.iterator().next());
  }

  static void require(String credential) throws Expired {
    if (expired(credential)) throw new Expired();
  }

  static final class Expired extends IOException {
    Expired() {
      super(MESSAGE);
    }
  }
}
