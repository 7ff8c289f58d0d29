package model;

/** A block of bytes. */
public class ByteBlock {

	public final byte[] bytes;

	public ByteBlock (byte[] bytes)
	{
		this.bytes = bytes;
	}

	public byte[] getBytes ()
	{
		return bytes;
	}
}
