package crypto;

/** A command message could not be built. */
public class ApduBuildException extends Exception {

	public ApduBuildException (String message)
	{
		super(message);
	}

	public ApduBuildException (Throwable cause)
	{
		super(cause);
	}

	public ApduBuildException (String message, Throwable cause)
	{
		super(message, cause);
	}
}
