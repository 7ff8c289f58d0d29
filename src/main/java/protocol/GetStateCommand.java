package protocol;

/** Reads the public state of the lock. */
public class GetStateCommand extends ApduCommand {

	public GetStateCommand (Boolean requiredPublicMode)
	{
		super(requiredPublicMode);
	}
}
