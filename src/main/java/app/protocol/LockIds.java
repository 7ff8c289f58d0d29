package app.protocol;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Maps a box id to the physical lock id the lock announces: Base64 of the box id's UTF-8 bytes.
 */
public final class LockIds {
    private LockIds() {
    }

    public static String toPhysicalLockId(String boxId) {
        if (boxId == null || boxId.trim().isEmpty()) {
            throw new IllegalArgumentException("boxId must not be blank");
        }
        return Base64.encodeToString(boxId.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
