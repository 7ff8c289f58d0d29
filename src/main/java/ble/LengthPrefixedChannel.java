/*
 * Frames each message with the two-byte header on write, and on read reassembles chunks from the
 * delegate until the announced number of data bytes is collected. Each read call keeps the length
 * and the collected bytes in its own state, shared only by its loop steps, so every call starts a
 * fresh message. Connect and disconnect pass straight to the delegate.
 */
package ble;

import app.async.Async;
import app.async.CancellationToken;
import app.async.CancellationTokens;
import app.async.LoopSignal;
import app.async.Promise;

import app.support.ValueHolder;

import d5.BleConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Adds a protocol for sending byte sequences of known length to a
 * {@link BleConnection} implementation.
 * The protocol obeys the following specification:
 * - The first two bytes signify a length field, MSB first
 * - After these two bytes the data bytes are sent
 */
public class LengthPrefixedChannel implements BleConnection {
    public final BleConnection delegate;

    public LengthPrefixedChannel(final BleConnection delegate) {
        this.delegate = delegate;
    }

    @Override
    public Promise<Void> disconnect() {
        return delegate.disconnect();
    }

    @Override
    public Promise<byte[]> read(final CancellationToken ct) {

        // Empty until the first chunk arrives; it then holds the length parsed from that chunk's
        // first two bytes.
        final ValueHolder<Integer> length = new ValueHolder<>();
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        return Async.loop(() -> readFrames(ct, length, outputStream))
                .map(ignored -> toFinalBytes(outputStream, length, null));
    }

    @Override
    public Promise<Void> write(final byte[] value, final CancellationToken ct) {

        final ByteArrayOutputStream os = new ByteArrayOutputStream(value.length + 2);

        final int len = value.length;

        // Header goes high byte then low byte; for a 300-byte value the buffer starts 0x01, 0x2C
        // and is 302 bytes long.
        os.write(len >> 8);
        os.write(len & 0xFF);

        try {
            os.write(value);
        } catch (final IOException ex) {
            throw new RuntimeException(ex);
        }

        final byte[] buffer = os.toByteArray();

        return delegate.write(buffer, ct);
    }

    @Override
    public Promise<Void> connect(final CancellationToken ct) {
        return delegate.connect(ct);
    }

    private Promise<LoopSignal> readFrames(final CancellationToken ct,
                                           final ValueHolder<Integer> length,
                                           final ByteArrayOutputStream outputStream) {

        return Async.flatten(() -> readWithTimeout(ct))
                .map(chunk -> accumulateChunk(length, outputStream, ct, chunk));
    }

    private Promise<byte[]> readWithTimeout(final CancellationToken ct) {

        // Each single delegate read is limited to 5000 ms on top of ct, so a silent peer fails
        // that step instead of waiting forever; the limit restarts with every chunk.
        final CancellationToken timeout = CancellationTokens.withTimeout(ct, 5000);

        return delegate.read(timeout);
    }

    public static LoopSignal accumulateChunk(final ValueHolder<Integer> length,
                                             final ByteArrayOutputStream outputStream,
                                             final CancellationToken ct,
                                             final byte[] chunk) throws IOException {

        // An empty chunk, or a first chunk shorter than the header, fails the whole read with
        // IOException.
        if (chunk.length == 0) {
            throw new IOException();
        }

        int startIndex;

        if (length.value == null) {

            if (chunk.length < 2) {
                throw new IOException();
            }

            length.value = (chunk[0] & 0xFF) << 8 | chunk[1] & 0xFF;

            startIndex = 2;

        } else {
            startIndex = 0;
        }

        outputStream.write(chunk, startIndex, chunk.length - startIndex);

        // Reading stops once at least length bytes are collected. With a 30-byte message in
        // 20-byte chunks, the first chunk gives length 30 and 18 data bytes, so the loop
        // continues; a 12-byte second chunk brings 30 and breaks. Cancellation is checked only
        // when more chunks are needed.
        if (outputStream.size() < length.value) {
            ct.throwIfCancelled();

            return LoopSignal.Continue;
        }

        return LoopSignal.Break;
    }

    public static byte[] toFinalBytes(final ByteArrayOutputStream outputStream,
                                      final ValueHolder<Integer> length,
                                      final Void ignored) throws IOException {

        // An exact count is required: if the last chunk overshot, say 38 bytes against a length of
        // 30, the read fails with IOException.
        if (outputStream.size() == length.value) // message is completed
        {
            return outputStream.toByteArray();
        }

        throw new IOException();
    }
}
