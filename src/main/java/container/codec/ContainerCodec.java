package container.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import container.ContainerException;
import lombok.SneakyThrows;

/**
 * Base of the codecs. read and write run the record methods at version 0; a codec overrides the
 * record methods it supports, the others throw UnsupportedOperationException.
 */
public abstract class ContainerCodec<T> {

	@SneakyThrows
	public T read (InputStream stream)
	{
		return readRecord(new PrimitiveReader(stream), 0);
	}

	public T readRecord (PrimitiveReader reader, int recordVersion)
		throws ContainerException, IOException
	{
		throw new UnsupportedOperationException();
	}

	public void write (OutputStream stream, T value)
		throws ContainerException
	{
		writeRecord(new PrimitiveWriter(stream), value, 0);
	}

	public void writeRecord (PrimitiveWriter writer, T value, int recordVersion)
		throws ContainerException
	{
		throw new UnsupportedOperationException();
	}
}
