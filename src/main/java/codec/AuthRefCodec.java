package codec;

import container.codec.ContainerCodec;
import container.codec.PrimitiveWriter;
import protocol.AuthRef;

/** AuthRef data: the key reference as length-prefixed bytes, then the container id as u16. */
public class AuthRefCodec extends ContainerCodec<AuthRef> {

	@Override
	public void writeRecord (PrimitiveWriter writer, AuthRef authRef, int recordVersion)
	{
		writer.writeBytes(authRef.getKeyRef());
		writer.writeUint16(authRef.getAttestationContainerId());
	}
}
