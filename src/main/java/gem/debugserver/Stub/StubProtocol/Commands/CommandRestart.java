/*
 * Builds the restart command, which is the RESTART opcode alone; getData returns null because the
 * command has no payload.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.List;

public class CommandRestart implements Command {

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.RESTART.getValue();
	}

	@Override
	public List<Byte> getData() {
		return null;
	}

}
