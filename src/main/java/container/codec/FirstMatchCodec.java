package container.codec;

import java.io.IOException;
import java.io.InputStream;

import container.ContainerException;
import lombok.SneakyThrows;

/** Codec that tries to decode data using a list of codecs and return the first match. */
public class FirstMatchCodec<T> extends ContainerCodec<T> {

	public final ContainerCodec<? extends T>[] codecs;

	public FirstMatchCodec (ContainerCodec<? extends T>...codecs)
	{
		this.codecs = codecs;
	}

	@Override
	@SneakyThrows
	public T read (InputStream stream)
	{
		// The stream must support mark and reset. A codec that reads more than 10000 bytes makes
		// the next reset fail with code 0. With no match, or no codecs, the result is null.
		stream.mark(10000);
		for (ContainerCodec<? extends T> codec : codecs) {
			try {
				stream.reset();
			}
			catch (IOException e) {
				throw new ContainerException(0);
			}

			T data = codec.read(stream);
			if (data != null)
				return data;
		}
		return null;
	}
}
