/*
 * Decodes a key record from a flags byte whose bit 0 becomes a boolean, a mode byte mapped through
 * modesByCode, a uint16 of key flags, and two short byte strings decoded with the platform default
 * charset. A mode byte other than 1 or 2 fails with code 28.
 */
package container.codec;

import java.util.HashMap;
import java.util.Map;

import container.ContainerException;
import model.KeyRecord;

public class KeyRecordCodec extends ContainerCodec<KeyRecord> {

	public static final Map<Integer, KeyRecord.Mode> modesByCode = new HashMap<>();

	static {
		modesByCode.put(1, KeyRecord.Mode.OwnerMode);
		modesByCode.put(2, KeyRecord.Mode.Unauthenticated);
	}

	@Override
	public KeyRecord readRecord (PrimitiveReader reader, int recordVersion)
		throws ContainerException
	{
		int flags = reader.readUint8();
		KeyRecord.Mode mode =
			modesByCode.get(reader.readUint8());

		if (null == mode)
			throw new ContainerException(28);

		int keyFlags = reader.readUint16();
		String pwHint = new String(reader.readShortBytes());
		String keyBaseId = new String(reader.readShortBytes());

		return new KeyRecord(
			mode, keyFlags, (flags&1)!=0, pwHint, keyBaseId);
	}

}
