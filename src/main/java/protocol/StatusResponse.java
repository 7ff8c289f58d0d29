package protocol;

/** A status reply of the lock, 1 meaning OK, with an optional payload. */
public class StatusResponse implements ApduResponseItem {

	public final int statusCode;
	public final Object payload;

	public StatusResponse (int statusCode, Object payload)
	{
		this.statusCode = statusCode;
		this.payload = payload;
	}

	public int getStatusCode ()
	{
		return statusCode;
	}

	/**
	 * PublicStateData, TriggerLockCommand.Payload, DataResponse.Item, ResponsePayload.Bytes or
	 * null.
	 */
	public Object getPayload ()
	{
		return payload;
	}
}
