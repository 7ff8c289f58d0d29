package container.codec;

/** The content of a symmetric key container. */
public class KeyContainerData {

	public final boolean signed;
	public final boolean encrypted;
	public final byte[] keyRef;
	public final byte[] data;
	public final byte[] configuration;

	public KeyContainerData (boolean signed, boolean encrypted, byte[] keyRef, byte[] data, byte[] configuration)
	{
		this.signed = signed;
		this.encrypted = encrypted;
		this.keyRef = keyRef;
		this.data = data;
		this.configuration = configuration;
	}

	public boolean isSigned ()
	{
		return signed;
	}

	public boolean isEncrypted ()
	{
		return encrypted;
	}

	public byte[] getKeyRef ()
	{
		return keyRef;
	}

	/** Plain text. */
	public byte[] getData ()
	{
		return data;
	}

	/** Null when the container has no configuration. */
	public byte[] getConfiguration ()
	{
		return configuration;
	}
}
