/*
 * Converts a packet list to and from a count followed by packets. readRecord passes each element
 * to readPacket through readList, and writeRecord passes each to writePacket through writeList.
 * The two static methods therefore define one packet's layout: a tag byte, an optional sub-tag
 * pair, then a uint16-length-prefixed body.
 */
package container.codec;

import java.io.IOException;

import container.ContainerException;
import functional.ThrowingBiConsumer;
import functional.ThrowingFunction;
import lombok.SneakyThrows;
import model.Packet;
import model.PacketList;
import model.PacketTag;

/** Codec that reads/writes packet lists. */
public class PacketListCodec extends ContainerCodec<PacketList> {

	@Override
	public PacketList readRecord (PrimitiveReader reader, int recordVersion)
		throws ContainerException
	{
		try {
			return new PacketList(reader.readList(
				Packet.class, new ThrowingFunction<PrimitiveReader, Packet, IOException>() {

				@Override
				public Packet invoke (PrimitiveReader input)
				{
					return readPacket(input);
				}
			}));
		}
		catch (IOException e) {
			// Reader IOExceptions, such as an unknown tag thrown by readPacket, surface as
			// ContainerException code 28.
			throw new ContainerException(28, e);
		}
	}

	@SneakyThrows
	public static Packet readPacket (PrimitiveReader reader)
	{
		int tagByte = reader.readUint8();

		PacketTag[] tags = PacketTag.values();
		// The low seven bits index PacketTag.values() and the high bit flags an extended tag, so
		// 0x83 selects the fourth tag and then reads a sub-tag.
		int tagIndex = tagByte & 0x7f;
		if (tagIndex >= tags.length)
			throw new IOException("Unknown packet tag " + tagIndex);
		PacketTag tag = tags[tagIndex];

		Integer subTag = null;
		if ((tagByte & 0x80) != 0) {
			// Extended tag:
			subTag = reader.readUint8();
			// The first extra byte only says whether a sub-tag follows: if it is odd, the next
			// byte is the sub-tag; if it is even, the sub-tag stays null once that byte is
			// consumed.
			if ((subTag & 1) != 0)
				subTag = reader.readUint8();
			else
				subTag = null;
		}

		// Read packet body:
		byte[] data = reader.readBytes();
		return new Packet(tag, subTag, data);
	}

	@Override
	public void writeRecord (PrimitiveWriter writer, PacketList packetList, int recordVersion)
	{
		writer.writeList(packetList.getPackets(), new ThrowingBiConsumer<Packet, PrimitiveWriter, IOException>() {

			@Override
			public void invoke (Packet input, PrimitiveWriter writer)
			{
				writePacket(writer, input);
			}
		});
	}

	public static void writePacket (PrimitiveWriter writer, Packet packet)
	{
		if (packet.getTag() != null) {
			int subtag = packet.getSubTag() != null ? 1 : 0;

			// This mirrors readPacket by putting the ordinal in the low bits and adding 0x80 when
			// a sub-tag exists. The marker byte 1 then makes the reader's odd test pick up the
			// sub-tag.
			byte typeByte = (byte)(packet.getTag().ordinal() | (subtag != 0 ? 0x80 : 0));
			writer.writeUint8(typeByte);

			if (subtag != 0) {
				writer.writeUint8((byte)subtag);
				writer.writeUint8((byte)(int)packet.getSubTag());
			}

			// following starting the body
			writer.writeBytes(packet.getData());
		}
		else {
			// Packets without a tag are written unchanged:
			writer.writeRawBytes(packet.getData());
		}
	}

}
