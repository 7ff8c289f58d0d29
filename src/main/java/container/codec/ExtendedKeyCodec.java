package container.codec;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import functional.ThrowingFunction;
import model.Amount;
import protocol.PublicStateData;
import model.Timestamp;

/** Codec to read public state data. */
public class ExtendedKeyCodec extends ContainerCodec<PublicStateData> {

	public static double factorFor (Amount.Currency currency)
	{
		return factorOf(currency);
	}

	/**
	 * Currencies are compared by code. A negative factor only marks signed decoding; the scale is
	 * its absolute value. Null and other currencies give 1.
	 */
	public static double factorOf (Amount.Currency currency)
	{
		if (null != currency) {
			if (currency.getCode() == Amount.Currency.HUNDREDTHS.getCode())
				return 0.01;
			else if (currency.getCode() == Amount.Currency.SIGNED_TENTHS.getCode())
				return -0.1;
		}
		return 1;
	}

	@Override
	public PublicStateData readRecord (PrimitiveReader reader, int recordVersion)
		throws UnsupportedEncodingException
	{
		int flags = reader.readUint8();

		// Flag bits: 0 login limit, 1 currencies, 2 canary (below 32), 3 app id (below 32), 5
		// options block (32 and up), 6 back office (32 and up).
		boolean containsLoginLimit = (flags & (1)) != 0;
		boolean containsCurrencies = (flags & (1 << 1)) != 0;
		// Below version 32 this holds flag bit 2, from 32 on it is read from the stream.
		int canaryValue = (flags & (1 << 2)) != 0 ? 1 : 0;

		byte[] applicationPublicKey = reader.readBytes();

		// This value decides which later fields exist: below 9 the login limit is not stored, and
		// from 32 on the canary and the options block follow.
		int ecdsaCurveValue = reader.readUint16();

		Timestamp createdAt = reader.readDate();

		Boolean supportsBackOffice = null;
		if (ecdsaCurveValue >= 32) {
			supportsBackOffice = (flags & (1 << 6)) != 0;
		}

		// Zero means absent.
		Long signatureHash = reader.readUint32();
		if (signatureHash == 0)
			signatureHash = null;

		List<Amount> currencies = null;
		if (containsCurrencies)
			currencies = reader.readList(Amount.class, new ThrowingFunction<PrimitiveReader, Amount, UnsupportedEncodingException>() {

				@Override
				public Amount invoke (PrimitiveReader reader)
				{
					Amount.Currency currency = Amount.Currency.fromCode(reader.readUint8());
					int rawValue = reader.readUint16();
					double factor = factorFor(currency);
					double value;
					if (factor >= 0) {
						value = rawValue;
					}
					else {
						// A negative factor marks a signed value.
						value = (short)rawValue;
						factor = -factor;
					}
					return new Amount(currency, value * factor);
				}
			});

		int loginLimit = 0;
		if (containsLoginLimit) {
			// Below 9 a present login limit is always 1 and takes no bytes.
			loginLimit = (ecdsaCurveValue < 9) ?
				1 :
				reader.readUint8();
		}

		String appId = null;
		Integer maxFailedAppLogins = null;
		Long transactionTimeoutSeconds = null;
		String onlyKeyRingId = null;
		String storedKeyQuorum = null;
		String storedKeySignatureHash = null;
		String storedKeyPartialRootHash = null;
		if (ecdsaCurveValue < 32) {
			appId = (flags & (1 << 3)) != 0 ?
				new String(reader.readBytes(), "US-ASCII") :
				null;
		}
		else
		{
			canaryValue = reader.readUint16();

			// Options bits 0 to 6 each add one field, read in bit order. Strings are US-ASCII with
			// a one-byte length.
			if ((flags & (1 << 5)) != 0) {
				int options = reader.readUint8();
				if ((options & (1)) != 0)
					maxFailedAppLogins = reader.readUint16();
				if ((options & (1 << 1)) != 0)
					transactionTimeoutSeconds = reader.readUint32();
				if ((options & (1 << 2)) != 0)
					appId = new String(reader.readShortBytes(), "US-ASCII");
				if ((options & (1 << 3)) != 0)
					onlyKeyRingId = new String(reader.readShortBytes(), "US-ASCII");
				if ((options & (1 << 4)) != 0)
					storedKeyQuorum = new String(reader.readShortBytes(), "US-ASCII");
				if ((options & (1 << 5)) != 0)
					storedKeySignatureHash = new String(reader.readShortBytes(), "US-ASCII");
				if ((options & (1 << 6)) != 0)
					storedKeyPartialRootHash = new String(reader.readShortBytes(), "US-ASCII");
			}
		}

		return new PublicStateData(
			applicationPublicKey, ecdsaCurveValue, loginLimit, canaryValue, createdAt,
			supportsBackOffice,
			signatureHash, currencies, maxFailedAppLogins, storedKeyPartialRootHash, transactionTimeoutSeconds,
			appId, onlyKeyRingId, storedKeyQuorum, storedKeySignatureHash);
	}

	@Override
	public PublicStateData read (InputStream stream)
	{
		return super.read(stream);
	}

}
