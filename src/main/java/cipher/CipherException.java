package cipher;

/** A cipher could not be set up or could not transform the data. */
public class CipherException extends Exception {

	public CipherException (Throwable cause)
	{
		super(cause);
	}
}
