// Stand-in for the lock's key store and crypto container check (PROTOCOL.md §12): the key reference and
// key derived from the lock id as the server stand-in issues them, HMAC-SHA256 and AES/CBC/PKCS5Padding.
package standin.lock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LockKeys {
    static final byte[] MASTER = "dalsalix-stand-in-master-key".getBytes(StandardCharsets.UTF_8);
    static final long GENERATION = 1;

    private LockKeys() {
    }

    /** {@code u16 LE len(lock id) ‖ lock id ‖ u32 BE generation ‖ 00 00 ‖ 00 00 00 00 ‖ 00 00 ‖ 00 00 00 00}. */
    static byte[] keyRef(byte[] lockId) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(lockId.length);
        out.write(lockId.length >>> 8);
        out.write(lockId, 0, lockId.length);
        LockWire.u32(out, GENERATION);
        out.write(new byte[12], 0, 12);
        return out.toByteArray();
    }

    /** First 16 bytes of HMAC-SHA256(K, "lock-key" ‖ lock id ‖ u32 BE generation). */
    static byte[] key(byte[] lockId) {
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        byte[] label = "lock-key".getBytes(StandardCharsets.US_ASCII);
        in.write(label, 0, label.length);
        in.write(lockId, 0, lockId.length);
        LockWire.u32(in, GENERATION);
        return Arrays.copyOf(hmac(MASTER, in.toByteArray()), 16);
    }

    static byte[] hmac(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] decrypt(byte[] key, byte[] iv, byte[] cipherText) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(cipherText);
    }
}
