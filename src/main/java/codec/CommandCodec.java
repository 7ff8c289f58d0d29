package codec;

import container.ContainerException;
import container.codec.ContainerCodec;
import container.codec.PrimitiveWriter;
import protocol.ApduCommand;
import protocol.DamCommand;
import protocol.EmptyPayload;
import protocol.GetStateCommand;
import protocol.TriggerLockCommand;
import protocol.UbCommand;

/**
 * Command packet data: a one-byte command code followed by the command body. The layout is the
 * same for every protocol version.
 */
public class CommandCodec extends ContainerCodec<ApduCommand> {

	private static final int EMPTY = 0;
	private static final int GET_STATE = 1;
	private static final int TRIGGER_LOCK = 2;
	private static final int DAM = 3;
	private static final int UB = 4;

	/** The layout does not depend on the protocol version. */
	public CommandCodec (int protocolVersion)
	{
	}

	@Override
	public void writeRecord (PrimitiveWriter writer, ApduCommand command, int recordVersion)
		throws ContainerException
	{
		if (command instanceof EmptyPayload) {
			writer.writeUint8((byte)EMPTY);
		}
		else if (command instanceof GetStateCommand) {
			writer.writeUint8((byte)GET_STATE);
		}
		else if (command instanceof TriggerLockCommand) {
			writer.writeUint8((byte)TRIGGER_LOCK);
			// Null custom data is written as length 0.
			writer.writeBytes(((TriggerLockCommand)command).getCustomData());
		}
		else if (command instanceof DamCommand) {
			writer.writeUint8((byte)DAM);
		}
		else if (command instanceof UbCommand) {
			writer.writeUint8((byte)UB);
		}
		else {
			throw new ContainerException(28, "Unsupported command " + command);
		}
	}
}
