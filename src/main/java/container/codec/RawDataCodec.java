/*
 * Bypasses record parsing: read takes every remaining byte of the stream as one RawData tagged
 * with the packet type given at construction.
 */
package container.codec;

import java.io.IOException;
import java.io.InputStream;

import app.support.StreamUtils;
import container.ContainerException;
import lombok.SneakyThrows;
import model.PacketTag;
import model.RawData;

public class RawDataCodec extends ContainerCodec<RawData> {

	public final PacketTag type;

	public RawDataCodec (PacketTag type)
	{
		this.type = type;
	}

	@Override
	@SneakyThrows
	public RawData read (InputStream stream)
	{
		byte[] data;
		try {
			data = StreamUtils.readBytes(stream);
		}
		catch (IOException e) {
			// Read failures become code 0 and keep the original message.
			throw new ContainerException(0,
				e.getMessage());
		}
		return new RawData(type, data);
	}

}
