package codec;

import container.ContainerException;
import container.codec.ContainerCodec;
import container.codec.PrimitiveReader;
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

	public static final int EMPTY = 0;
	public static final int GET_STATE = 1;
	public static final int TRIGGER_LOCK = 2;
	public static final int DAM = 3;
	public static final int UB = 4;

	public final int protocolVersion;

	public CommandCodec (int protocolVersion)
	{
		this.protocolVersion = protocolVersion;
	}

	@Override
	public ApduCommand readRecord (PrimitiveReader reader, int recordVersion)
		throws ContainerException
	{
		int code = reader.readUint8() & 0xFF;
		switch (code) {
			case EMPTY:
				return new EmptyPayload(null);
			case GET_STATE:
				return new GetStateCommand(null);
			case TRIGGER_LOCK:
				return new TriggerLockCommand(reader.readBytes(), null);
			case DAM:
				return new DamCommand(null);
			case UB:
				return new UbCommand(null);
			default:
				throw new ContainerException(28, "Unknown command code " + code);
		}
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
