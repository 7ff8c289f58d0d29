package cipher;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A symmetric cipher by its JCA transformation, e.g. "AES/CBC/PKCS5Padding". Key and IV are set
 * before a transform is created.
 */
public class SymmetricCipher {

	private final String algorithm;
	private byte[] key;
	private byte[] iv;

	public SymmetricCipher (String algorithm)
	{
		this.algorithm = algorithm;
	}

	public void setKey (byte[] key)
	{
		this.key = key;
	}

	public void setIv (byte[] iv)
	{
		this.iv = iv;
	}

	public CipherTransform createEncryptor ()
		throws CipherException
	{
		return createTransform(Cipher.ENCRYPT_MODE);
	}

	public CipherTransform createDecryptor ()
		throws CipherException
	{
		return createTransform(Cipher.DECRYPT_MODE);
	}

	private CipherTransform createTransform (int mode)
		throws CipherException
	{
		final Cipher cipher;
		try {
			cipher = Cipher.getInstance(algorithm);
			// The key algorithm is the first part of the transformation ("AES").
			cipher.init(mode, new SecretKeySpec(key, algorithm.split("/")[0]), new IvParameterSpec(iv));
		}
		catch (GeneralSecurityException | RuntimeException e) {
			throw new CipherException(e);
		}
		return new CipherTransform() {

			@Override
			public byte[] transform (byte[] input, int offset, int length)
				throws CipherException
			{
				try {
					return cipher.doFinal(input, offset, length);
				}
				catch (GeneralSecurityException e) {
					throw new CipherException(e);
				}
			}
		};
	}
}
