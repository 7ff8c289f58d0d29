package protocol;

/** Tells the lock how a command ended. */
public class ControlEventPayload {

	/** The ordinal is the status byte on the wire. */
	public enum Status {
		Ok,
		Unauthorized,
		Other
	}

	public final Status status;

	public ControlEventPayload (Status status)
	{
		this.status = status;
	}

	public Status getStatus ()
	{
		return status;
	}
}
