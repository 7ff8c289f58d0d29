/*
 * Exercises three codecs directly, with no BLE link involved: ExtendedKeyCodec parses public lock
 * states written as spaced hex, SymmetricKeyCodec writes a container and reads it back through a
 * KeyProvider lookup and rejects tampered bytes, and PacketListCodec round-trips packets with and
 * without a subTag. Each test builds its input in memory and reads it from a ByteArrayInputStream,
 * so no state is shared between tests.
 */
package container.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.rest.JsonConverter;
import container.ContainerException;
import container.KeyProvider;
import model.Measure;
import model.Packet;
import model.PacketList;
import model.PacketTag;
import net.dalsalix.mc.model.SymmetricKey;
import protocol.PublicStateData;

/** The codec cases the lock stand-in never sends: full public states, containers to the phone, subTags. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {

    /**
     * Spaces are removed before decoding, so test strings can group bytes by field; a parse
     * failure propagates and fails the calling test.
     */
    private static PublicStateData publicState(String hex) {
        return new ExtendedKeyCodec().read(new ByteArrayInputStream(ResponseParser.decodeHex(hex.replace(" ", ""))));
    }

    /**
     * Values are compared within 1e-9 because measures come back as doubles scaled from integers,
     * for example 2.50 read from a hundredths measure.
     */
    private static void assertMeasure(Measure.MeasureType type, double value, Measure measure) {
        assertEquals(type, measure.getType());
        assertEquals(value, measure.getValue(), 1e-9);
    }

    /**
     * Both states go through the same getters; which fields carry bytes depends on the flags and
     * version, and fields absent from a state are expected to come back as null.
     */
    @Test
    public void publicStateFieldsFollowTheFlagsAndTheVersion() {
        // Version 32, flags mode | measures | options | internal user.
        PublicStateData state = publicState("63 0004 424F5831 0020 018BCFE56800 00000007"
                + " 03 0100FA 020003 03FFF6" // measures: 2.50, 3, -1.0
                + " 01 0002" // mode, owner count
                + " 7F 0055 00000100 024E31 0154 025339 036C6F77 0178"); // options bits 0-6
        assertEquals("BOX1", new String(state.getLockId(), StandardCharsets.US_ASCII));
        assertEquals(32, state.getVersion());
        assertEquals(1_700_000_000_000L, state.getLockClock().getValue());
        assertEquals(Long.valueOf(7), state.getRclSerialNumber());
        List<Measure> measures = state.getMeasures();
        assertMeasure(Measure.MeasureType.HUNDREDTHS, 2.5, measures.get(0));
        assertMeasure(Measure.MeasureType.UNITS, 3, measures.get(1));
        assertMeasure(Measure.MeasureType.SIGNED_TENTHS, -1.0, measures.get(2));
        assertEquals(1, state.getMode());
        assertEquals(2, state.getOwnerCount());
        assertEquals(Integer.valueOf(0x55), state.getBatteryLevel());
        assertEquals(Long.valueOf(256), state.getSequenceValue());
        assertEquals(Arrays.asList("N1", "T", "S9", "low"), Arrays.asList(state.getLockName(),
                state.getLockType(), state.getLockSerialNo(), state.getBatteryState()));
        // In the second state the same getter is expected to return null rather than false,
        // because that field is absent there.
        assertEquals(Boolean.TRUE, state.getHasInternalUser());

        // Version 8, flags mode | measures | owned | name: mode and owner count take no bytes, the name is long bytes.
        state = publicState("0F 0004 424F5831 0008 000000000001 00000000 01 090003 00024E32");
        // As the comment above notes, these fields take no bytes at version 8, yet both getters
        // still report 1.
        assertEquals(1, state.getMode());
        assertEquals(1, state.getOwnerCount());
        assertNull(state.getRclSerialNumber());
        // The measure type is expected to be null for this state, while the value is still read as
        // 3.
        assertMeasure(null, 3, state.getMeasures().get(0));
        assertEquals("N2", state.getLockName());
        assertNull(state.getHasInternalUser());
    }

    @Test
    public void aContainerFromTheLockOpensOnlyWithItsKeyAndAnIntactSignature() throws Exception {
        SymmetricKey key = JsonConverter.getGson(true).fromJson("{\"keyRef\": \"04 00 42 4f 58 31 00 00 00 01"
                + " 00 00 00 00 00 00 00 00 00 00 00 00\", \"key\": \"b114e33121216a91400217a3c5709f6e\","
                + " \"cipherAlgorithm\": \"AES/CBC/PKCS5Padding\", \"hashAlgorithm\": \"HmacSHA256\"}", SymmetricKey.class);
        // Arrays.equals compares contents, so only an identical keyRef finds the key; any other
        // keyRef yields null, which the read with an empty provider relies on.
        KeyProvider keys = keyRef -> Arrays.equals(keyRef, key.getKeyRef()) ? key : null;
        SymmetricKeyCodec codec = new SymmetricKeyCodec(keys, 32);
        byte[] plain = ResponseParser.decodeHex("0100050108000102");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.write(out, new KeyContainerData(true, true, key.getKeyRef(), plain, null));
        byte[] container = out.toByteArray();

        KeyContainerData opened = codec.read(new ByteArrayInputStream(container));
        assertArrayEquals(plain, opened.getData());
        assertArrayEquals(key.getKeyRef(), opened.getKeyRef());
        // With no key known, read returns null instead of throwing, unlike the forged containers
        // below, which throw.
        assertNull(new SymmetricKeyCodec(keyRef -> null, 32).read(new ByteArrayInputStream(container)));

        // One bit off in the signature, or in the cipher text it covers (just before the 2 + 32 signature bytes).
        for (int at : new int[] {container.length - 1, container.length - 35}) {
            // Each pass clones the container so that only one bit differs from the valid original.
            byte[] forged = container.clone();
            forged[at] ^= 1;
            try {
                codec.read(new ByteArrayInputStream(forged));
                // fail throws an AssertionError, which is not an Exception, so the catch below
                // does not swallow it.
                fail("forged byte " + at + " accepted");
            } catch (Exception e) {
                assertTrue(String.valueOf(e), e instanceof ContainerException);
                // Both tampered positions must give the same code 2, whether the signature or the
                // cipher text it covers was changed.
                assertEquals(2, ((ContainerException) e).getCode());
            }
        }
    }

    @Test
    public void packetSubTagsSurviveAWriteAndARead() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new PacketListCodec().write(out, new PacketList(Arrays.asList(
                new Packet(PacketTag.Data, 200, new byte[] {1, 2}), new Packet(PacketTag.Status, new byte[] {1}))));
        // The exact hex pins down the full byte layout, so any change in how the subTag or the
        // lengths are written fails here.
        assertEquals("028901C80002010201000101", ResponseParser.toHex(out.toByteArray()));

        List<Packet> packets = new PacketListCodec().read(new ByteArrayInputStream(out.toByteArray())).getPackets();
        assertEquals(PacketTag.Data, packets.get(0).getTag());
        assertEquals(Integer.valueOf(200), packets.get(0).getSubTag());
        assertArrayEquals(new byte[] {1, 2}, packets.get(0).getData());
        assertEquals(PacketTag.Status, packets.get(1).getTag());
        // A packet built without a subTag reads back with null, not 0.
        assertNull(packets.get(1).getSubTag());
        assertArrayEquals(new byte[] {1}, packets.get(1).getData());
    }
}
