/*
 * Masks a UTF-8 JSON body with a keystream derived from a random 16-byte key, and Base64-encodes
 * the key followed by the masked body. decode applies the same keystream to a whole decoded
 * answer, without stripping any key prefix. Because the key lives in the instance, one instance
 * must encode the request and decode its answer.
 */
package local.zidooprobe;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Wraps the JSON of one encrypted 115 request and unwraps its answer. Each instance draws its own
 * key: encode() sends it in front of the masked body, and decode() unmasks the answer, which the
 * server masks with the same key.
 */
final class Cipher115 {
    private final byte[] key = new byte[16];

    Cipher115() { new SecureRandom().nextBytes(key); }

    String encode(String json) {
        byte[] body = mask(json.getBytes(StandardCharsets.UTF_8)), out = new byte[key.length + body.length];
        System.arraycopy(key, 0, out, 0, key.length); System.arraycopy(body, 0, out, key.length, body.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /**
     * trim drops surrounding whitespace or a trailing newline that would make the Base64 decoder
     * reject the input.
     */
    String decode(String data) { return new String(mask(Base64.getDecoder().decode(data.trim())), StandardCharsets.UTF_8); }

    /** XOR with SHA-256(key, block number) blocks; applying it twice gives the input back. */
    private byte[] mask(byte[] input) {
        try {
            byte[] out = input.clone(), block = null; MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < out.length; i++) {
                // Each 32-byte block hashes the key, then the block index i / 32 as four
                // big-endian bytes; for i = 64 those bytes are 0, 0, 0, 2. digest() resets sha, so
                // every block starts from a fresh state.
                if (i % 32 == 0) { sha.update(key); sha.update(new byte[] {(byte) (i >> 29), (byte) (i >> 21), (byte) (i >> 13), (byte) (i >> 5)}); block = sha.digest(); }
                out[i] ^= block[i % 32];
            }
            return out;
        } catch (java.security.NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
}
