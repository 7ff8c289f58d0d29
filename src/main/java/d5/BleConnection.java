package d5;

import app.async.CancellationToken;
import app.async.Promise;

/**
 * A message connection to a lock or a relay: read yields one message (or one frame payload), write
 * sends one.
 */
public interface BleConnection {
    Promise<Void> connect(CancellationToken ct);

    Promise<Void> disconnect();

    Promise<byte[]> read(CancellationToken ct);

    Promise<Void> write(byte[] data, CancellationToken ct);
}
