package crypto;

/** A command message could not be built. */
public class ApduBuildException extends Exception {

	public ApduBuildException (Throwable cause)
	{
		super(cause);
	}
}
