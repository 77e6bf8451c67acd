/*
 * Builds the pause command, which is the PAUSE opcode alone; getData returns null because there is
 * no payload.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.List;

public class CommandPause implements Command {

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.PAUSE.getValue();
	}

	@Override
	public List<Byte> getData() {
		return null;
	}

}
