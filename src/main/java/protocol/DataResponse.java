package protocol;

/** Opaque response data of a status reply. */
public class DataResponse {

	public static final class Item implements ResponsePayload {

		public final byte[] data;

		public Item (byte[] data)
		{
			this.data = data;
		}
	}
}
