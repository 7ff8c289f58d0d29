package protocol;

/** A command without a body. */
public class EmptyPayload extends ApduCommand {

	public EmptyPayload (Boolean requiredPublicMode)
	{
		super(requiredPublicMode);
	}
}
