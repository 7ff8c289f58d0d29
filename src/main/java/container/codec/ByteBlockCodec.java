/*
 * Decodes each record as one uint16-length-prefixed byte block wrapped in ByteBlock.
 */
package container.codec;

import model.ByteBlock;

public class ByteBlockCodec extends ContainerCodec<ByteBlock> {

	@Override
	public ByteBlock readRecord (PrimitiveReader reader, int streamVersion)
	{
		return new ByteBlock(reader.readBytes());
	}

}
