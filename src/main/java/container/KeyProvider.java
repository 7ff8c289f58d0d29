package container;

import net.dalsalix.mc.model.SymmetricKey;

/** Looks up the symmetric key of a key reference. */
public interface KeyProvider {

	/** Null for an unknown key reference. */
	SymmetricKey getKey (byte[] keyRef);
}
