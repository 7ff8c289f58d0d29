/*
 * Joins byte arrays end to end into one newly allocated array.
 */
package util;

/** Helpers for byte arrays. */
public class ByteArrays {

	public static byte[] concat (byte[]... parts)
	{
		// The first pass sums the lengths so the result is allocated once. For example, [1,2] and
		// [3] give length 3 and then [1,2,3].
		int length = 0;
		for (byte[] part : parts)
			length += part.length;

		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, result, offset, part.length);
			offset += part.length;
		}
		return result;
	}
}
