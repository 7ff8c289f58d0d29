/*
 * Wraps one connection to a lock. setPayload decodes the lock's announcement into a LockContext
 * (public state, server time and session nonce) and a Result holding the lock id. transceive then
 * encodes a packet list, writes it, reads one reply and decodes it into response items. setPayload
 * must run before a reply containing a Nonce or crypt container is decoded, since both paths use
 * lockContext. Decoding recurses into every crypt container it can open, so inner status and
 * pass-through packets land in one flat list in packet order; packets with other tags are dropped.
 */
package sessions;

import app.async.Async;
import app.async.CancellationToken;
import app.async.Promise;

import channel.IdentifiedConnection;

import container.KeyProvider;
import container.codec.ContainerCodec;
import container.codec.ExtendedKeyCodec;
import container.codec.KeyContainerData;
import container.codec.PacketListCodec;
import container.codec.PrimitiveReader;
import container.codec.ResponseParser;
import container.codec.SymmetricKeyCodec;

import crypto.ApduBuildException;

import h5.ServerClock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lock.LockContext;

import model.ByteBlock;
import model.Packet;
import model.PacketList;
import model.PacketTag;

import passthrough.PassThroughRecord;

import protocol.ApduResponseItem;
import protocol.ConnectionType;
import protocol.DataResponse;
import protocol.PublicStateData;
import protocol.ResponsePayload;
import protocol.StatusResponse;
import protocol.TriggerLockCommand;

/**
 * One connection to a lock. The lock announces itself with the packet list [PublicState, Nonce];
 * afterwards each transceive sends one packet list as one message and reads one packet list back.
 */
public class TagSession {
    /**
     * Only reported through getMaxTransceiveLength; transceive does not compare request sizes
     * against it.
     */
    private static final int MAX_TRANSCEIVE_LENGTH = 4096;

    private final ServerClock serverClock;
    private final IdentifiedConnection connection;
    private final ConnectionType connectionType;

    /**
     * Null until setPayload runs, and replaced entirely by each later call.
     */
    private LockContext lockContext;
    private Result result;

    public TagSession(ServerClock serverClock, IdentifiedConnection connection, ConnectionType connectionType) {
        this.serverClock = serverClock;
        this.connection = connection;
        this.connectionType = connectionType;
    }

    /**
     * Reads the announcement. The server time is taken now, so clock drift is measured against the
     * moment the lock's clock was read.
     */
    public void setPayload(byte[] announcement) {
        // Both start null so the check after the loop can tell whether each tag was seen; if a tag
        // repeats, the last packet with that tag wins.
        PublicStateData publicState = null;
        byte[] nonce = null;

        try {
            for (Packet packet : readPacketList(announcement).getPackets()) {
                if (packet.getTag() == PacketTag.PublicState) {
                    publicState = readPublicState(packet.getData());
                } else if (packet.getTag() == PacketTag.Nonce) {
                    nonce = packet.getData();
                }
            }
        } catch (IOException e) {
            // Rethrown unchecked, so setPayload declares no checked exception.
            throw new IllegalArgumentException("Malformed lock announcement.", e);
        }

        if (publicState == null || nonce == null) {
            throw new IllegalArgumentException("Lock announcement lacks public state or nonce.");
        }

        // This nonce opens the session; Nonce packets in later replies overwrite it through
        // addItems.
        lockContext = new LockContext(publicState, serverClock.now(), new LockContext.LockSession(nonce));
        // The Result carries only the lock id from the decoded public state.
        result = new Result(new ByteBlock(publicState.getLockId()));
    }

    public Result getResult() {
        return result;
    }

    public LockContext getLockContext() {
        return lockContext;
    }

    /**
     * Alias of getLockContext.
     */
    public LockContext getQuery() {
        return getLockContext();
    }

    /**
     * Delegates to the connection. This class keeps no open or closed flag, so the caller must
     * order open, transceive and close.
     */
    public Promise<Void> open(CancellationToken cancellationToken) {
        return connection.connect(cancellationToken);
    }

    public Promise<Void> close() {
        return connection.disconnect();
    }

    /**
     * Sends the packets as one list and decodes the reply. Crypt containers are opened with the
     * key provider (when one is given and knows the key); a Nonce packet replaces the session nonce.
     */
    public Promise<List<ApduResponseItem>> transceive(List<Packet> packets, KeyProvider keyProvider, CancellationToken cancellationToken) {
        // Encoding runs before any I/O, so an encoding error comes back as a failed promise and
        // nothing is written.
        final byte[] request;
        try {
            request = ResponseParser.encode(new PacketListCodec(), new PacketList(packets));
        } catch (ApduBuildException e) {
            return Async.failure(e);
        }

        // The read is chained after the write completes, and the single read result is decoded as
        // the whole reply.
        return connection.write(request, cancellationToken)
                .thenCompose(ignored -> connection.read(cancellationToken))
                .map(reply -> decodeReply(reply, keyProvider));
    }

    public int getMaxTransceiveLength() {
        return MAX_TRANSCEIVE_LENGTH;
    }

    public IdentifiedConnection getConnection() {
        return connection;
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * Returns one flat list, because addItems flattens nested crypt containers in place.
     */
    private List<ApduResponseItem> decodeReply(byte[] reply, KeyProvider keyProvider) throws IOException {
        List<ApduResponseItem> items = new ArrayList<>();
        addItems(readPacketList(reply).getPackets(), keyProvider, items);
        return items;
    }

    /**
     * For example, the reply [Nonce, CryptContainer holding [Status], PassThrough] yields
     * [StatusResponse, PassThroughRecord], and the nonce only updates the session.
     */
    private void addItems(List<Packet> packets, KeyProvider keyProvider, List<ApduResponseItem> items) throws IOException {
        for (Packet packet : packets) {
            switch (packet.getTag()) {
                case Status:
                    items.add(readStatus(packet.getData()));
                    break;
                case PassThrough:
                    items.add(new PassThroughRecord(PacketTag.PassThrough, packet.getData()));
                    break;
                case Nonce:
                    // Needs lockContext from setPayload. The new nonce replaces the old one for
                    // the rest of the session.
                    lockContext.getLockSession().setNonce(packet.getData());
                    break;
                case CryptContainer:
                    // A container that cannot be opened, because there is no provider or no known
                    // key, is skipped without error; a container that fails to decode throws.
                    byte[] plainText = openContainer(packet.getData(), keyProvider);
                    if (plainText != null) {
                        // The plaintext is a bare packet sequence rather than a packet list, so
                        // readPackets is used. Containers inside it are opened with the same
                        // provider.
                        addItems(readPackets(plainText), keyProvider, items);
                    }
                    break;
                // Packets with any other tag are ignored.
                default:
                    break;
            }
        }
    }

    /**
     * Status data is the status code, optionally followed by one packet that becomes the payload.
     */
    private static StatusResponse readStatus(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            throw new IOException("Empty status packet.");
        }

        // Masked to 0..255, so a status byte of 0xFF reads as 255 rather than -1.
        int statusCode = data[0] & 0xFF;
        if (data.length == 1) {
            return new StatusResponse(statusCode, null);
        }

        // For example, the data [01, p...] gives status code 1 and the nested bytes p.... Only the
        // first nested packet decides the payload type.
        byte[] nested = Arrays.copyOfRange(data, 1, data.length);
        Packet packet = readPackets(nested).get(0);

        Object payload;
        if (packet.getTag() == PacketTag.PublicState) {
            payload = readPublicState(packet.getData());
        } else if (packet.getTag() == PacketTag.TriggerLockResult) {
            payload = new TriggerLockCommand.Payload(packet.getData());
        } else if (packet.getTag() == PacketTag.Data) {
            payload = new DataResponse.Item(packet.getData());
        } else {
            // For other tags the whole nested byte run is kept, packet header included, not just
            // the packet data.
            payload = new ResponsePayload.Bytes(nested);
        }

        return new StatusResponse(statusCode, payload);
    }

    /**
     * Returns null when the key provider is missing or does not know the container's key.
     */
    private byte[] openContainer(byte[] data, KeyProvider keyProvider) throws IOException {
        if (keyProvider == null) {
            return null;
        }

        KeyContainerData container;
        try {
            // The codec needs the protocol version from the announced public state, so setPayload
            // must have run first.
            container = new SymmetricKeyCodec(keyProvider, lockContext.getPublicState().getVersion())
                    .read(new ByteArrayInputStream(data));
        } catch (Exception e) {
            throw new IOException("Couldn't open crypt container.", e);
        }

        return container == null ? null : container.getData();
    }

    private static PublicStateData readPublicState(byte[] data) throws IOException {
        return read(new ExtendedKeyCodec(), data, "public state");
    }

    private static PacketList readPacketList(byte[] data) throws IOException {
        return read(new PacketListCodec(), data, "packet list");
    }

    private static <T> T read(ContainerCodec<T> codec, byte[] data, String what) throws IOException {
        try {
            return codec.readRecord(new PrimitiveReader(new ByteArrayInputStream(data)), 0);
        } catch (Exception e) {
            // Every codec failure, unchecked ones included, becomes an IOException that names what
            // was being read.
            throw new IOException("Malformed " + what + ".", e);
        }
    }

    /**
     * Reads packets one after another up to the end of the data (at least one).
     */
    private static List<Packet> readPackets(byte[] data) throws IOException {
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        PrimitiveReader reader = new PrimitiveReader(input);
        List<Packet> packets = new ArrayList<>();
        try {
            // A do-while, so a successful return holds at least one packet and readStatus can take
            // get(0) without a size check.
            do {
                packets.add(PacketListCodec.readPacket(reader));
            } while (input.available() > 0);
        } catch (Exception e) {
            throw new IOException("Malformed packet.", e);
        }
        return packets;
    }

    /**
     * What the lock announced about itself; the body is the lock id.
     */
    public static final class Result {
        private final ByteBlock body;

        public Result(ByteBlock body) {
            this.body = body;
        }

        public ByteBlock getBody() {
            return body;
        }
    }
}
