package protocol;

/** Refers a command to a key and an attestation container. */
public class AuthRef {

	public final byte[] keyRef;
	public final Integer attestationContainerId;

	public AuthRef (byte[] keyRef, Integer attestationContainerId)
	{
		this.keyRef = keyRef;
		this.attestationContainerId = attestationContainerId;
	}

	public byte[] getKeyRef ()
	{
		return keyRef;
	}

	public Integer getAttestationContainerId ()
	{
		return attestationContainerId;
	}
}
