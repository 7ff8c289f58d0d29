package container;

/**
 * A container could not be read or written. Codes: 0 generic, 2 bad signature, 27 unsupported
 * version, 28 format, 29 neither signed, encrypted nor digested.
 */
public class ContainerException extends Exception {

	public final int code;

	public ContainerException (int code)
	{
		super("Container error " + code);
		this.code = code;
	}

	public ContainerException (int code, String message)
	{
		super(message);
		this.code = code;
	}

	public ContainerException (int code, Throwable cause)
	{
		super("Container error " + code, cause);
		this.code = code;
	}

	public int getCode ()
	{
		return code;
	}
}
