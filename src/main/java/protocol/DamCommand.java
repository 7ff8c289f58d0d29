package protocol;

/** Activates the admin mode of the lock. */
public class DamCommand extends ApduCommand {

	public DamCommand (Boolean requiredPublicMode)
	{
		super(requiredPublicMode);
	}
}
