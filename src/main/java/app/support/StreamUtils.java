/*
 * Reads an InputStream fully, copying it in 1024-byte chunks into an OutputStream or into a new
 * byte array.
 */
package app.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    public static void copy(InputStream source, OutputStream output) throws IOException {
        byte[] buffer = new byte[1024];
        for (;;) {
            int bytesRead = source.read(buffer);
            // The loop stops at end of stream (-1) and also on a 0 return. Neither stream is
            // closed here, so the caller still owns both.
            if (bytesRead <= 0) {
                break;
            }
            output.write(buffer, 0, bytesRead);
        }
    }

    public static byte[] readBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        copy(stream, buffer);
        return buffer.toByteArray();
    }
}
