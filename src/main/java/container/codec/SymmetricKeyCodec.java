/*
 * Reads and writes a passphrase-based symmetric key container whose body is signed and encrypted
 * with a key looked up in keyRing. On read, every byte consumed is copied into a buffer so
 * decodeBody can verify the signature over the exact bytes up to the ciphertext. On write, the
 * header, IV, optional configuration and data go into a buffer first and the signature is computed
 * over that buffer. Only then is the whole buffer copied to the output. The version field decides
 * whether configuration is stored in the body or fed to the signature.
 */
package container.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import app.support.TeeInputStream;
import cipher.CipherException;
import cipher.CipherTransform;
import cipher.SymmetricCipher;
import container.ContainerException;
import container.KeyProvider;
import crypto.CryptoFactory;
import lombok.SneakyThrows;
import net.dalsalix.mc.model.SymmetricKey;
import util.ByteArrays;

/** Codec to read/write symmetric key containers. */
public class SymmetricKeyCodec extends ContainerCodec<KeyContainerData> {

	public SymmetricKeyCodec (KeyProvider keyRing, int version)
	{
		this.keyRing = keyRing;
		this.version = version;
	}

	public final KeyProvider keyRing;
	public final int version;

	@Override
	@SneakyThrows
	public KeyContainerData read (InputStream stream)
	{
		try {
			ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
			// The tee copies each byte the reader consumes into bodyStream, which decodeBody later
			// snapshots as the signed bytes.
			TeeInputStream teeStream = new TeeInputStream(stream, bodyStream, true);
			PrimitiveReader reader = new PrimitiveReader(teeStream);

			// This uses the variable-length primitive encoding, matching writeByte in write, so
			// the value 1 travels as the single byte 0x01.
			byte containerVersion = reader.readByte();
			if (containerVersion != 1)
				throw new ContainerException(27,
					"Unsupported symmetric key version " + containerVersion);

			int flags = reader.readUint8() & 0xFF;
			boolean isPassphraseBased = ((flags & (1 << 1)) != 0);

			boolean isSigned = ((flags & (1 << 3)) != 0);
			boolean isEncrypted = ((flags & (1 << 2)) != 0);

			boolean containsSystemConfiguration = ((flags & (1 << 4)) != 0);
			boolean containsDigest = ((flags & (1 << 5)) != 0);
			boolean containsStatistics = ((flags & (1 << 6)) != 0);

			// Flag bits are 1 passphrase, 2 encrypted, 3 signed, 4 configuration, 5 digest and 6
			// statistics. Only passphrase-based containers that are signed or encrypted and carry
			// none of bits 4 to 6 get past these checks.
			if ((!isSigned) && (!isEncrypted) && (!containsDigest))
				throw new ContainerException(29,
					"A crpyt container must be used for signature, encryption or message digest.");

			if (containsSystemConfiguration)
				throw new java.lang.UnsupportedOperationException();

			if (containsDigest)
				throw new java.lang.UnsupportedOperationException();

			if (containsStatistics)
				throw new java.lang.UnsupportedOperationException();

			if ((!isSigned) && (!isEncrypted))
				throw new java.lang.UnsupportedOperationException();

			if (!isPassphraseBased)
				throw new java.lang.UnsupportedOperationException();

			return decodeBody(reader, bodyStream, isSigned, isEncrypted);
		}
		catch (IOException e) {
			// Any stream IOException becomes code 28, including a decryption failure rethrown by
			// decodeBody.
			throw new ContainerException(28);
		}
	}

	@Override
	public void write (OutputStream stream, KeyContainerData containerData)
		throws ContainerException
	{
		// Fails with code 0, before anything is written, when keyRing has no key for the
		// reference.
		SymmetricKey key = keyRing.getKey(containerData.getKeyRef());
		if (key == null)
			throw new ContainerException(0);

		ByteArrayOutputStream bodyStream = new ByteArrayOutputStream();
		PrimitiveWriter writer = new PrimitiveWriter(bodyStream);

		// Bit 1 is always set, and bits 5 and 6 are never written.
		byte flags = (byte)((1 << 1) // is passphrase-based
			| (containerData.isEncrypted() ? (1 << 2) : 0) // is encrypted
			| (containerData.isSigned() ? (1 << 3) : 0) // is signed
			| (containerData.getConfiguration() != null ? (1 << 4) : 0) // contains system configuration
			);
		try {
			writer.writeByte((byte)1);			// Version.
			writer.writeUint8(flags);		// Flags.
			// The key reference is written raw with no length prefix, so the reader finds its end
			// only through the lengths readKeyHeader parses inside it.
			writer.writeRawBytes(key.getKeyRef());

			writeBody(containerData, key, bodyStream, writer);

			// Finally, copy the actual data over to the output stream.
			bodyStream.writeTo(stream);
		}
		catch (IOException e) {
			throw new ContainerException(28, e);
		}
	}

	public final void writeBody (KeyContainerData data, SymmetricKey key, ByteArrayOutputStream bodyStream, PrimitiveWriter writer)
		throws ContainerException
	{
		// The IV comes from CryptoFactory for the key's cipher algorithm and is written ahead of
		// the body so decodeBody can rebuild the same cipher.
		byte[] iv = CryptoFactory.createIv(key.getCipherAlgorithm());
		CipherTransform cipher;
		SymmetricCipher cipherInstance = createCipher(key, iv);
		try {
			cipher = cipherInstance.createEncryptor();
		}
		catch (CipherException e) {
			throw new ContainerException(0, e);
		}

		// IV is always written *unencrypted*
		writer.writeBytes(iv);

		// From version 7 on the configuration is written to the body,
		// older versions pass it to the signature instead.
		byte[] configuration = null;
		// From version 7 on, a null configuration writes nothing here, so no field marks its
		// absence.
		if (this.version >= 7)	{
			if (data.getConfiguration() != null)
				writer.writeBytes(data.getConfiguration());
		}
		else {
			configuration = data.getConfiguration();
		}

		// Write the body:
		byte[] plainText = data.getData();
		if (data.isEncrypted()) {
			try {
				plainText = cipher.transform(plainText, 0, plainText.length);
			}
			catch (Exception e) {
				throw new ContainerException(28, e);
			}
		}
		writer.writeBytes(plainText);

		// Create/write signature if needed
		if (data.isSigned()) {
			byte[] bytes = bodyStream.toByteArray();
			// The signed bytes are everything in bodyStream so far: version, flags, key reference,
			// IV, any configuration and the body. Below version 7 the configuration goes into the
			// signature instead of the stream.
			byte[] signature = CryptoFactory.createSignatureAlgorithm(key.getHashAlgorithm())
				.computeSignature(key, bytes, iv, configuration);
			writer.writeBytes(signature);
		}
	}

	public static byte[] readKeyHeader (PrimitiveReader reader)
	{
		// The header is two segments, one block and four more bytes. Each part keeps its length
		// bytes, so the concatenation is exactly the key reference bytes as they appeared in the
		// stream.
		byte[] ref1 = readEncryptedSegment(reader);
		byte[] ref2 = readEncryptedSegment(reader);
		byte[] pwHint = readEncryptedBlock(reader);

		// Read dummy
		byte[] dummy = reader.readFully(4);

		return ByteArrays.concat(ref1, ref2, pwHint, dummy);
	}

	public final KeyContainerData decodeBody (PrimitiveReader reader, ByteArrayOutputStream bodyStream, boolean containerIsSigned, boolean containerIsEncrypted)
		throws ContainerException, IOException
	{
		byte[] keyRef = readKeyHeader(reader);
		SymmetricKey key = keyRing.getKey(keyRef);

		// Read encrypted data-blobs
		byte[] iv = reader.readBytes();
		byte[] cipherText = reader.readBytes();

		// The snapshot is taken before the signature is read, so the signature covers every byte
		// from the version byte through the ciphertext but not itself.
		byte[] bytes = containerIsSigned ? bodyStream.toByteArray() : null;
		byte[] signature = containerIsSigned ? reader.readBytes() : null;

		// An unknown key reference returns null after the whole body has been consumed, before the
		// sign-and-encrypt rule below is checked.
		if (key == null)
			return null;

		SymmetricCipher cipher = createCipher(key, iv);
		if ((!containerIsSigned) || (!containerIsEncrypted))
			throw new ContainerException(0, "Must sign AND encrypt.");

		// Verify signature
		if (containerIsSigned) {
			// The signature is recomputed with a null configuration, the same inputs write uses
			// from version 7 on.
			byte[] trueSignature = CryptoFactory.createSignatureAlgorithm(key.getHashAlgorithm())
				.computeSignature(key, bytes, iv, null);
			if (!Arrays.equals(signature, trueSignature))
				throw new ContainerException(2, "Signature invalid.");
		}

		// Decrypt data
		byte[] plainText;
		try {
			plainText = containerIsEncrypted ? cipher.createDecryptor().transform(cipherText, 0, cipherText.length) : cipherText;
		}
		catch (CipherException e) {
			throw new IOException(e);
		}

		return new KeyContainerData(containerIsSigned, containerIsEncrypted, keyRef, plainText, null);
	}

	public static byte[] readEncryptedSegment (PrimitiveReader reader)
	{
		return ByteArrays.concat(
			readEncryptedBlock(reader), reader.readFully(4));
	}

	public static byte[] readEncryptedBlock (PrimitiveReader reader)
	{
		// The two-byte length comes low byte first, so bytes 0x10 0x01 give 16 + 256 = 272 data
		// bytes; the length bytes stay at the front of the result.
		byte[] len = reader.readFully(2);

		// Read data
		byte[] cipherText = reader.readFully((len[0] & 0xFF) + ((len[1] & 0xFF) << 8));

		return ByteArrays.concat(len, cipherText);
	}

	public final SymmetricCipher createCipher (SymmetricKey key, byte[] iv)
		throws ContainerException
	{
		// Each call builds a new cipher set up with the key's raw key and the given IV, and both
		// write and decodeBody obtain their cipher here.
		SymmetricCipher cipher = CryptoFactory.createCipher(key.getCipherAlgorithm());
		cipher.setKey(key.getKey());
		cipher.setIv(iv);
		return cipher;
	}
}
