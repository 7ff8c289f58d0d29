package protocol;

/** Triggers the lock. */
public class TriggerLockCommand extends ApduCommand {

	/** The data of a TriggerLockResult packet (the box state). */
	public static final class Payload implements ResponsePayload {

		public final byte[] data;

		public Payload (byte[] data)
		{
			this.data = data;
		}

		public byte[] getData ()
		{
			return data;
		}
	}

	public final byte[] customData;

	public TriggerLockCommand (byte[] customData, Boolean requiredPublicMode)
	{
		super(requiredPublicMode);
		this.customData = customData;
	}

	public byte[] getCustomData ()
	{
		return customData;
	}
}
