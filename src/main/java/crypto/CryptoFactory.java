package crypto;

import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import cipher.SymmetricCipher;
import lombok.SneakyThrows;
import net.dalsalix.mc.model.SymmetricKey;

/**
 * Creates ciphers, IVs and signature algorithms by the algorithm names a SymmetricKey carries,
 * e.g. "AES/CBC/PKCS5Padding" and "HmacSHA256".
 */
public class CryptoFactory {

	private static final SecureRandom random = new SecureRandom();

	/** Computes a signature over data followed by the configuration, if any. */
	public interface SignatureAlgorithm {
		byte[] computeSignature (SymmetricKey key, byte[] data, byte[] iv, byte[] config);
	}

	/** A fresh random 16-byte IV. */
	public static byte[] createIv (String cipherAlgorithm)
	{
		byte[] iv = new byte[16];
		random.nextBytes(iv);
		return iv;
	}

	public static SymmetricCipher createCipher (String cipherAlgorithm)
	{
		return new SymmetricCipher(cipherAlgorithm);
	}

	/** An HMAC keyed with the symmetric key; the IV is not part of it. */
	public static SignatureAlgorithm createSignatureAlgorithm (final String hashAlgorithm)
	{
		return new SignatureAlgorithm() {

			@Override
			@SneakyThrows
			public byte[] computeSignature (SymmetricKey key, byte[] data, byte[] iv, byte[] config)
			{
				Mac mac = Mac.getInstance(hashAlgorithm);
				mac.init(new SecretKeySpec(key.getKey(), hashAlgorithm));
				mac.update(data);
				if (config != null)
					mac.update(config);
				return mac.doFinal();
			}
		};
	}
}
