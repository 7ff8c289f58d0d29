/*
 * Packs and unpacks unsigned big-endian integers of 2, 4 or 6 bytes through two shared loops over
 * a given width.
 */
package encoding;

/** Fixed-width unsigned integers, big-endian. */
public class ByteEncoding {

	public static int decodeUint16 (byte[] data)
	{
		return (int)decode(data, 2);
	}

	public static long decodeUint32 (byte[] data)
	{
		return decode(data, 4);
	}

	public static long decodeUint48 (byte[] data)
	{
		return decode(data, 6);
	}

	public static byte[] encodeUint16 (int value)
	{
		return encode(value, 2);
	}

	public static byte[] encodeUint48 (long value)
	{
		return encode(value, 6);
	}

	private static long decode (byte[] data, int width)
	{
		long value = 0;
		// Shifts in one byte per step, masked with 0xFF so negative bytes add no sign bits; e.g.
		// {0x01, 0xFF} gives 0x01FF = 511, and an array shorter than width throws.
		for (int i = 0; i < width; ++i)
			value = (value << 8) | (data[i] & 0xFF);
		return value;
	}

	/** Bits above the width are dropped. */
	private static byte[] encode (long value, int width)
	{
		byte[] data = new byte[width];
		for (int i = width - 1; i >= 0; --i) {
			data[i] = (byte)value;
			value >>>= 8;
		}
		return data;
	}
}
