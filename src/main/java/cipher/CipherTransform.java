package cipher;

/** One encryption or decryption run. */
public interface CipherTransform {

	byte[] transform (byte[] input, int offset, int length) throws CipherException;
}
