/*
 * Wraps an input stream and also writes every byte read through it to an output stream, so the
 * sink receives a copy of what the reader consumed. Bytes passed over by skip never reach the
 * sink.
 */
package app.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TeeInputStream extends InputStream
{
	public final InputStream source;
	public final OutputStream sink;
	public final boolean keepSourceOpen;
	
	public TeeInputStream(InputStream source, OutputStream sink, boolean keepSourceOpen)
	{
		this.source = source;
		this.sink = sink;
		this.keepSourceOpen = keepSourceOpen;
	}
	
	@Override
	public int available() throws IOException
	{
		return source.available();
	}
	
	@Override
	public void close() throws IOException {
		super.close();
		// The sink is not closed here, so its owner must close it.
		if(!keepSourceOpen)
			source.close();
	}

	@Override
	public void mark(int readlimit)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean markSupported()
	{
		return false;
	}

	@Override
	public int read() throws IOException
	{
		byte[] buf = new byte[1];
		if(read(buf) < 1)
			return -1;
		
		// Masks to 0..255 so a byte of 0xFF is not confused with the -1 end marker.
		return buf[0] & 0xFF;		
	}

	@Override
	public int read(byte[] buffer) throws IOException
	{
		return read(buffer, 0, buffer.length);
	}
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		int totalBytes = source.read(buffer, offset, length);
		// Nothing to copy at end of stream
		if (totalBytes > 0)
			sink.write(buffer, offset, totalBytes);
		return totalBytes;
	}

	@Override
	public synchronized void reset() throws IOException
	{
		source.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException
	{
		return source.skip(byteCount);
	}
}
