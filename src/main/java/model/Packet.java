package model;

/**
 * One tagged packet. A packet without a tag holds raw bytes that are written unchanged.
 */
public class Packet {

	public final PacketTag tag;
	public final Integer subTag;
	public final byte[] data;

	public Packet (PacketTag tag, Integer subTag, byte[] data)
	{
		this.tag = tag;
		this.subTag = subTag;
		this.data = data;
	}

	public Packet (PacketTag tag, byte[] data)
	{
		this(tag, null, data);
	}

	public PacketTag getTag ()
	{
		return tag;
	}

	public Integer getSubTag ()
	{
		return subTag;
	}

	public byte[] getData ()
	{
		return data;
	}
}
