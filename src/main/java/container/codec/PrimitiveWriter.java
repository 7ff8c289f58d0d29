package container.codec;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import encoding.ByteEncoding;
import functional.ThrowingBiConsumer;
import lombok.SneakyThrows;
import model.Timestamp;

/**
 * Helper that allows to write basic data primitives.
 */
public class PrimitiveWriter {

	public final DataOutputStream out;

	public PrimitiveWriter (OutputStream output)
	{
		this.out = new DataOutputStream(output);
	}

	/**
	 * Raw, with no primitive encoding, unlike writeByte.
	 */
	public void writeUint8 (byte value)
	{
		writeRaw(new byte[]{value});
	}

	/**
	 * Arrays are least significant first, so trailing zeros are dropped: {5, 0, 0} gives 1.
	 */
	public static int significantLength (byte[] value)
	{
		int n = value.length;
		while ((n > 0) && (value[n - 1] == 0))
			n -= 1;
		return n;
	}

	@SneakyThrows
	public void writeRawBytes (byte[] value)
	{
		out.write(value);
	}

	/**
	 * Example: {0x2C, 0x01} gives 8 + 1 = 9 bits.
	 */
	public static int bitLength (byte[] value)
	{
		int len = significantLength(value);
		if (len == 0)
			return 0;
		len -= 1;
		return len * 8 + byteBitLength(value[len]);
	}

	public void writeUint16 (int value)
	{
		writeRaw(ByteEncoding.encodeUint16(value));
	}

	public void writeDate (Timestamp date)
	{
		writeUint48(date.getValue());
	}

	/**
	 * Primitive-encoded: 0x01 becomes 0x01, and 0x80 becomes 0x80 0x80.
	 */
	public void writeByte (byte value)
	{
		writePrimitive(new byte[]{value});
	}

	@SneakyThrows
	public void writePrimitive (byte[] value)
	{
		// Amount of bits that need to be written
		int bitLength = bitLength(value);

		// Early fail: no data
		if (bitLength == 0) {
			// A zero or empty value is a single 0x00, which readPrimitive decodes as all zeros.
			out.write(0);
			return;
		}

		// Number of bytes needed at seven value bits per byte.
		bitLength += 6;
		// Rounds up to bytes at 7 bits each: 9 bits gives (9 + 6) / 7 = 2.
		int markerLength = bitLength / 7;

		// Write the full 0xFF marker bytes.
		int fullMarkerBytes = ((markerLength - 1) / 8);
		for (int i = 0; i < fullMarkerBytes; ++i)
			out.write(0xFF);

		// Marker bits of the partially filled marker byte.
		int partialMarkerBits = (((markerLength - 1) % 8) + 1) - 1;
		byte overlayMask = (byte)((((1 << partialMarkerBits) - 1) << (8 - partialMarkerBits)));

		// Number of value bytes after the marker byte; the marker byte carries the most significant one.
		int valueByteCount = markerLength - fullMarkerBytes - 1;
		// The most significant value byte shares the marker byte. For 300 the marker is 0x80 |
		// 0x01 = 0x81.
		short topValueByte = (short)(value.length > valueByteCount ? value[valueByteCount] : 0x00);
		overlayMask |= topValueByte;

		// Write the overlay mask for the marker
		out.write(overlayMask);

		// Write big endian
		for (int i = 0; i < valueByteCount; ++i)
			out.write(value[valueByteCount - i - 1]);
	}

	/**
	 * Position of the highest set bit: 0x01 gives 1, 0x80 gives 8, and 0 gives 0.
	 */
	public static int byteBitLength (byte value)
	{
		for (int i=8; i > 0; --i) {
			if ((value & (1 << (i-1))) != 0)
				return i;
		}
		return 0;
	}

	public void writeUint48 (long value)
	{
		writeRaw(ByteEncoding.encodeUint48(value));
	}

	/**
	 * Null is written as length 0, so it reads back as an empty array, not null.
	 */
	public void writeBytes (byte[] value)
	{
		if (null == value) {
			writeUint16(0);
		}
		else {
			writeUint16(value.length);
			writeRawBytes(value);
		}
	}

	@SneakyThrows
	public <T> void writeList (List<T> value, ThrowingBiConsumer<T, PrimitiveWriter, ? extends IOException> writeFunction)
	{
		if (null == value) {
			writeByte((byte)0);
		}
		else {
			// The size is cast to a byte, so only 0 to 255 items read back correctly.
			writeByte((byte)value.size());
			for (T item : value)
				writeFunction.invoke(item, this);
		}
	}

	@SneakyThrows
	public void writeRaw (byte[] value)
	{
		out.write(value);
	}
}
