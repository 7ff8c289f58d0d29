package protocol;

/** The payload of a status reply. */
public interface ResponsePayload {

	/** A nested packet of another type, kept as its encoded bytes. */
	final class Bytes implements ResponsePayload {

		public final byte[] bytes;

		public Bytes (byte[] bytes)
		{
			this.bytes = bytes;
		}

		public byte[] getBytes ()
		{
			return bytes;
		}
	}
}
