package encoding;

/** Bytes as upper-case hex, two digits per byte. */
public class HexEncoder {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String encode (byte[] data)
	{
		char[] text = new char[data.length * 2];
		for (int i = 0; i < data.length; ++i) {
			text[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
			text[2 * i + 1] = DIGITS[data[i] & 0x0F];
		}
		return new String(text);
	}
}
