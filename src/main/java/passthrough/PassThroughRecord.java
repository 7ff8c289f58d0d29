package passthrough;

import model.PacketTag;
import protocol.ApduResponseItem;

/** A record the lock hands over for upload to the server. */
public class PassThroughRecord implements ApduResponseItem {

	public final PacketTag type;
	public final byte[] data;

	public PassThroughRecord (PacketTag type, byte[] data)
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
