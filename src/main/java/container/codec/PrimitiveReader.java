package container.codec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import encoding.ByteEncoding;
import functional.ThrowingFunction;
import lombok.SneakyThrows;
import model.Timestamp;

/**
 * Helper that allows to read basic data primitives.
 */
public class PrimitiveReader {

	public final DataInputStream input;

	public PrimitiveReader (InputStream input)
	{
		this.input = new DataInputStream(input);
	}

	@SneakyThrows
	public byte[] readFully (int length)
	{
		byte[] data = new byte[length];
		input.readFully(data);
		return data;
	}

	/**
	 * Unsigned: the byte comes back as 0 to 255.
	 */
	public int readUint8 ()
	{
		return readRaw(1)[0] & 0xFF;
	}

	public byte readByte ()
	{
		return readPrimitive(1)[0];
	}

	/**
	 * Example: 0x81 0x2C. The marker has one leading 1 bit, so markerLength is 2 and one value
	 * byte follows. The 0x01 left in the marker is the top byte, giving {0x2C, 0x01} = 300. A lone
	 * 0x00 decodes as all zeros.
	 */
	@SneakyThrows
	public byte[] readPrimitive (int maxLength)
	{
		// Each leading 0xFF byte adds seven further value bytes.
		byte marker;
		int bytesBeforeMarker = 0;
		while ((marker = input.readByte()) == (byte)0xFF)
			++bytesBeforeMarker;

		// Count the leading one bits of the marker byte (plus one).
		int markerLength;
		for(markerLength = 1;
			markerLength < 8 && (marker & (1 << (8 - markerLength))) != 0;
			++markerLength);

		// Number of value bytes that follow the marker byte.
		int valueByteCount = (bytesBeforeMarker * 8 + markerLength - bytesBeforeMarker) - 1;

		// Remaining marker bits hold the most significant value bits.
		byte overlayMask = (byte)(marker & (byte)((1 << (8 - markerLength)) - 1));

		// Counts bytes, not bits. More than maxLength is rejected.
		int requiredBytes = valueByteCount + (overlayMask != 0 ? 1 : 0);
		if (requiredBytes > maxLength)
			throw new IOException("Primitive doesn't fit in expected size (" + requiredBytes + "/" + maxLength + ").");

		// Allocate data of expected length.
		byte[] data = new byte[maxLength];
		if (overlayMask != 0)
			data[requiredBytes-1] = overlayMask;

		// Bytes arrive most significant first; the array holds the least significant first.
		for(int i=0; i<valueByteCount; ++i)
			data[valueByteCount - i - 1] = input.readByte();
		return data;
	}

	public int readUint16 ()
	{
		return ByteEncoding.decodeUint16(readRaw(2));
	}

	public byte[] readBytes ()
	{
		return readFully(readUint16());
	}

	public Timestamp readDate ()
	{
		return new Timestamp(readUint48());
	}

	public long readUint48 ()
	{
		return ByteEncoding.decodeUint48(readRaw(6));
	}

	public long readUint32 ()
	{
		return ByteEncoding.decodeUint32(readRaw(4));
	}

	public <T, E extends IOException> List<T> readList (Class<T> type, ThrowingFunction<PrimitiveReader, T, E> readFunction)
		throws E
	{
		// The count is a one-byte primitive, masked to 0 to 255.
		int count = readByte() & 0xFF;
		List<T> items = new ArrayList<T>(count);
		for (int i=0; i<count; ++i)
			items.add(readFunction.invoke(this));
		return items;
	}

	public byte[] readShortBytes ()
	{
		// The length is a raw byte, masked to 0 to 255.
		return readFully(readUint8() & 0xFF);
	}

	public byte[] readRaw (int byteCount)
	{
		return readFully(byteCount);
	}
}
