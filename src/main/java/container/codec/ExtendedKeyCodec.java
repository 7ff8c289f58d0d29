package container.codec;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import functional.ThrowingFunction;
import model.Measure;
import protocol.PublicStateData;
import model.Timestamp;

/** Codec to read public state data. */
public class ExtendedKeyCodec extends ContainerCodec<PublicStateData> {

	public static double factorFor (Measure.MeasureType type)
	{
		return factorOf(type);
	}

	/**
	 * Types are compared by code. A negative factor only marks signed decoding; the scale is
	 * its absolute value. Null and other types give 1.
	 */
	public static double factorOf (Measure.MeasureType type)
	{
		if (null != type) {
			if (type.getCode() == Measure.MeasureType.HUNDREDTHS.getCode())
				return 0.01;
			else if (type.getCode() == Measure.MeasureType.SIGNED_TENTHS.getCode())
				return -0.1;
		}
		return 1;
	}

	@Override
	public PublicStateData readRecord (PrimitiveReader reader, int recordVersion)
		throws UnsupportedEncodingException
	{
		int flags = reader.readUint8();

		// Flag bits: 0 mode, 1 measures, 2 owner count (below 32), 3 lock name (below 32), 5
		// options block (32 and up), 6 internal user (32 and up).
		boolean containsMode = (flags & (1)) != 0;
		boolean containsMeasures = (flags & (1 << 1)) != 0;
		// Below version 32 this holds flag bit 2, from 32 on it is read from the stream.
		int ownerCount = (flags & (1 << 2)) != 0 ? 1 : 0;

		byte[] lockId = reader.readBytes();

		// This value decides which later fields exist: below 9 the mode is not stored, and
		// from 32 on the owner count and the options block follow.
		int version = reader.readUint16();

		Timestamp lockClock = reader.readDate();

		Boolean hasInternalUser = null;
		if (version >= 32) {
			hasInternalUser = (flags & (1 << 6)) != 0;
		}

		// Zero means absent.
		Long rclSerialNumber = reader.readUint32();
		if (rclSerialNumber == 0)
			rclSerialNumber = null;

		List<Measure> measures = null;
		if (containsMeasures)
			measures = reader.readList(Measure.class, new ThrowingFunction<PrimitiveReader, Measure, UnsupportedEncodingException>() {

				@Override
				public Measure invoke (PrimitiveReader reader)
				{
					Measure.MeasureType type = Measure.MeasureType.fromCode(reader.readUint8());
					int rawValue = reader.readUint16();
					double factor = factorFor(type);
					double value;
					if (factor >= 0) {
						value = rawValue;
					}
					else {
						// A negative factor marks a signed value.
						value = (short)rawValue;
						factor = -factor;
					}
					return new Measure(type, value * factor);
				}
			});

		int mode = 0;
		if (containsMode) {
			// Below 9 a present mode is always 1 and takes no bytes.
			mode = (version < 9) ?
				1 :
				reader.readUint8();
		}

		String lockName = null;
		Integer batteryLevel = null;
		Long sequenceValue = null;
		String lockType = null;
		String lockSerialNo = null;
		String batteryState = null;
		String spare = null;
		if (version < 32) {
			lockName = (flags & (1 << 3)) != 0 ?
				new String(reader.readBytes(), "US-ASCII") :
				null;
		}
		else
		{
			ownerCount = reader.readUint16();

			// Options bits 0 to 6 each add one field, read in bit order. Strings are US-ASCII with
			// a one-byte length.
			if ((flags & (1 << 5)) != 0) {
				int options = reader.readUint8();
				if ((options & (1)) != 0)
					batteryLevel = reader.readUint16();
				if ((options & (1 << 1)) != 0)
					sequenceValue = reader.readUint32();
				if ((options & (1 << 2)) != 0)
					lockName = new String(reader.readShortBytes(), "US-ASCII");
				if ((options & (1 << 3)) != 0)
					lockType = new String(reader.readShortBytes(), "US-ASCII");
				if ((options & (1 << 4)) != 0)
					lockSerialNo = new String(reader.readShortBytes(), "US-ASCII");
				if ((options & (1 << 5)) != 0)
					batteryState = new String(reader.readShortBytes(), "US-ASCII");
				if ((options & (1 << 6)) != 0)
					spare = new String(reader.readShortBytes(), "US-ASCII");
			}
		}

		return new PublicStateData(
			lockId, version, mode, ownerCount, lockClock,
			hasInternalUser,
			rclSerialNumber, measures, batteryLevel, spare, sequenceValue,
			lockName, lockType, lockSerialNo, batteryState);
	}

	@Override
	public PublicStateData read (InputStream stream)
	{
		return super.read(stream);
	}

}
