/*
 * Builds the continue command, which is the CONTINUE opcode alone; getData returns null because
 * the command has no payload.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.List;

public class CommandContinue implements Command {

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.CONTINUE.getValue();
	}

	@Override
	public List<Byte> getData() {
		return null;
	}

}
