package model;

/** Bytes of a given packet type, kept undecoded. */
public class RawData {

	public final PacketTag type;
	public final byte[] data;

	public RawData (PacketTag type, byte[] data)
	{
		this.type = type;
		this.data = data;
	}

	public PacketTag getType ()
	{
		return type;
	}

	public byte[] getData ()
	{
		return data;
	}
}
