package container.codec;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import container.ContainerException;
import crypto.ApduBuildException;
import encoding.HexEncoder;
import model.Packet;
import model.PacketList;

/** Encodes records and packets to bytes, and bytes to hex. */
public class ResponseParser {

	public static <T> byte[] encode (ContainerCodec<? super T> codec, T value)
		throws ApduBuildException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		try {
			codec.write(stream, value);
		}
		catch (ContainerException e) {
			throw new ApduBuildException(e);
		}
		return stream.toByteArray();
	}

	public static byte[] encodeItem (Packet packet)
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		PacketListCodec.writePacket(new PrimitiveWriter(stream), packet);
		return stream.toByteArray();
	}

	/**
	 * Each chunk is an encoded packet already, so it becomes a packet without a tag, which is
	 * written unchanged.
	 */
	public static PacketList parseMessages (List<byte[]> chunks)
	{
		List<Packet> packets = new ArrayList<>(chunks.size());
		for (byte[] chunk : chunks)
			packets.add(new Packet(null, null, chunk));
		return new PacketList(packets);
	}

	/** Upper case, two digits per byte. */
	public static String toHex (byte[] data)
	{
		return HexEncoder.encode(data);
	}

	public static String format (byte[] data)
	{
		return toHex(data);
	}

	public static String encodeHex (byte[] data)
	{
		return toHex(data);
	}

	/** Accepts either case. An odd length or a non-hex digit fails with IllegalArgumentException. */
	public static byte[] decodeHex (String hex)
	{
		if ((hex.length() % 2) != 0)
			throw new IllegalArgumentException("Odd hex length " + hex.length());
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; ++i)
			data[i] = (byte)((hexDigit(hex.charAt(2 * i)) << 4) | hexDigit(hex.charAt(2 * i + 1)));
		return data;
	}

	private static int hexDigit (char c)
	{
		int value = Character.digit(c, 16);
		if (value < 0)
			throw new IllegalArgumentException("Not a hex digit: " + c);
		return value;
	}
}
