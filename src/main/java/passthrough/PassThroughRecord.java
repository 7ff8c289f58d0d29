package passthrough;

import model.PacketTag;
import model.RawData;
import protocol.ApduResponseItem;

/** A record the lock hands over for upload to the server. */
public class PassThroughRecord extends RawData implements ApduResponseItem {

	public PassThroughRecord (PacketTag type, byte[] data)
	{
		super(type, data);
	}
}
