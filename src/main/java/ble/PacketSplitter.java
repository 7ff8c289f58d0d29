package ble;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Splits length-prefixed records into the payloads of their 0xFF-typed entries.
 */
public class PacketSplitter {

    public static Iterable<byte[]> split(byte[] data) {
        return new ChunkIterable( data );
    }

    private static final class ChunkIterable implements Iterable<byte[]> {

        private final byte[] data;

        private ChunkIterable(byte[] data) {
            this.data = data;
        }

        @Override
        public Iterator<byte[]> iterator() {
            return new ChunkIterator( this );
        }

        private static class ChunkIterator implements Iterator<byte[]> {

            private ChunkIterable owner;
            private ByteBuffer buffer;
            private byte[] nextChunk;
            private Boolean nextReady;

            ChunkIterator(ChunkIterable owner) {
                this.owner = owner;
                this.buffer = ByteBuffer.wrap( owner.data )
                    .order(ByteOrder.LITTLE_ENDIAN);
            }

            /**
             * Advances to the next entry of type 0xFF that is at least four bytes long and
             * stores its payload, without the leading 16-bit value, in nextChunk.
             * Entries of other types are skipped; a zero length ends the data.
             */
            private boolean readNextChunk() {
                // At least three bytes are needed to read a length and a type. Trailing bytes
                // shorter than that are ignored.
                while( buffer.remaining() > 2 ) {
                    // The length is unsigned, 0 to 255, and counts the bytes after itself, type
                    // byte included.
                    int packetSize = buffer.get() & 0xFF;

                    if( packetSize == 0 ) {
                        return false; // no data, end package reached
                    }

                    // A truncated entry ends iteration, and nextChunk is left null.
                    if( packetSize > buffer.remaining() ) {
                        break; // entry extends beyond the available data
                    }

                    if( buffer.get() != (byte) 0xFF ) {
                        ((Buffer) buffer).position(buffer.position()+packetSize-1);
                        continue;
                    }

                    if( packetSize < 4 ) {
                        ((Buffer) buffer).position(buffer.position()+packetSize-1);
                        continue;
                    }

                    buffer.getShort();

                    // Length minus the type byte and the 16-bit value. For example, length 7 gives
                    // a 4-byte payload.
                    byte[] chunk = new byte[packetSize-3];
                    buffer.get( chunk );
                    nextChunk = chunk;
                    return true;
                }

                nextChunk = null;
                return false;
            }

            @Override
            public byte[] next() {
                // A null nextReady means no look-ahead has run yet. hasNext caches its result, so
                // repeated calls don't consume entries.
                if( nextReady == null ) {
                    nextReady = readNextChunk();
                }

                if( !nextReady ) {
                    throw new NoSuchElementException();
                }

                byte[] chunk = nextChunk;
                nextChunk = null;
                nextReady = null;
                return chunk;
            }

            @Override
            public boolean hasNext() {
                if( nextReady == null ) {
                    nextReady = readNextChunk();
                }

                return nextReady;
            }
        }
    }
}
