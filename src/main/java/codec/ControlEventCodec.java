package codec;

import container.codec.ContainerCodec;
import container.codec.PrimitiveWriter;
import protocol.ControlEventPayload;

/** Control event data: the status ordinal as one byte. */
public class ControlEventCodec extends ContainerCodec<ControlEventPayload> {

	@Override
	public void writeRecord (PrimitiveWriter writer, ControlEventPayload event, int recordVersion)
	{
		writer.writeUint8((byte)event.getStatus().ordinal());
	}
}
