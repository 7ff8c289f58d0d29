package protocol;

/** A command sent to the lock. */
public abstract class ApduCommand {

	/** The lock mode the command needs: true public, false private, null either. */
	public final Boolean requiredPublicMode;

	public ApduCommand (Boolean requiredPublicMode)
	{
		this.requiredPublicMode = requiredPublicMode;
	}

	public Boolean getRequiredPublicMode ()
	{
		return requiredPublicMode;
	}
}
