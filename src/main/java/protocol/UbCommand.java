package protocol;

/** Unbinds the lock offline. */
public class UbCommand extends ApduCommand {

	public UbCommand (Boolean requiredPublicMode)
	{
		super(requiredPublicMode);
	}
}
