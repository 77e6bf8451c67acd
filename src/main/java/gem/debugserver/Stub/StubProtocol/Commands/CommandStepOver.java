/*
 * Builds the step-over command, which is the STEP_OVER opcode alone; getData returns null because
 * the command has no payload.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.List;

public class CommandStepOver implements Command {

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.STEP_OVER.getValue();
	}

	@Override
	public List<Byte> getData() {
		return null;
	}

}
