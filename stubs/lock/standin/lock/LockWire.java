// Stand-in for the lock's packet encoding (PROTOCOL.md §5, §7, §8): length prefix, primitives, packets
// and packet lists as the lock writes and reads them. Written from PROTOCOL.md, independent of the project.
package standin.lock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class LockWire {
    static final int COMMAND = 0;
    static final int STATUS = 1;
    static final int CRYPT_CONTAINER = 5;
    static final int PUBLIC_STATE = 6;
    static final int NONCE = 7;
    static final int TRIGGER_LOCK_RESULT = 8;
    static final int DATA = 9;

    private LockWire() {
    }

    static final class Packet {
        final int tag;
        final byte[] data;

        Packet(int tag, byte[] data) {
            this.tag = tag;
            this.data = data;
        }
    }

    /** {@code tag ‖ u16 length ‖ data}; the lock sends no subTags. */
    static byte[] packet(int tag, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        u16(out, data.length);
        out.write(data, 0, data.length);
        return out.toByteArray();
    }

    /** {@code primitive count ‖ packets}. */
    static byte[] list(byte[]... packets) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        primitive(out, packets.length);
        for (byte[] p : packets) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** Status packet: {@code u8 code ‖ [nested packet]}. */
    static byte[] status(int code, byte[]... nested) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        for (byte[] p : nested) {
            out.write(p, 0, p.length);
        }
        return packet(STATUS, out.toByteArray());
    }

    static List<Packet> parseList(byte[] body) {
        ByteBuffer in = ByteBuffer.wrap(body);
        int count = primitive(in);
        List<Packet> packets = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            packets.add(parsePacket(in));
        }
        if (in.hasRemaining()) {
            throw new IllegalArgumentException("trailing bytes after packet list");
        }
        return packets;
    }

    static Packet parsePacket(ByteBuffer in) {
        int tag = in.get() & 0xFF;
        if ((tag & 0x80) != 0) {
            int ext = in.get() & 0xFF;
            if ((ext & 1) != 0) {
                in.get();
            }
        }
        return new Packet(tag & 0x7F, take(in, u16(in)));
    }

    static int primitive(ByteBuffer in) {
        int b = in.get() & 0xFF;
        return b < 0x80 ? b : in.get() & 0xFF;
    }

    static void primitive(ByteArrayOutputStream out, int value) {
        if (value >= 0x80) {
            out.write(0x80);
        }
        out.write(value);
    }

    static int u16(ByteBuffer in) {
        return in.getShort() & 0xFFFF;
    }

    static void u16(ByteArrayOutputStream out, int value) {
        out.write(value >>> 8);
        out.write(value);
    }

    static void u32(ByteArrayOutputStream out, long value) {
        for (int shift = 24; shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift));
        }
    }

    static void u48(ByteArrayOutputStream out, long value) {
        for (int shift = 40; shift >= 0; shift -= 8) {
            out.write((int) (value >>> shift));
        }
    }

    static long u48(byte[] b, int offset) {
        long value = 0;
        for (int i = 0; i < 6; i++) {
            value = (value << 8) | (b[offset + i] & 0xFF);
        }
        return value;
    }

    /** {@code u16 length ‖ data}. */
    static void bytes(ByteArrayOutputStream out, byte[] data) {
        u16(out, data.length);
        out.write(data, 0, data.length);
    }

    static byte[] bytes(ByteBuffer in) {
        return take(in, u16(in));
    }

    static byte[] take(ByteBuffer in, int n) {
        byte[] b = new byte[n];
        in.get(b);
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
