/*
 * Builds the step-out command, which is the STEP_OUT opcode alone; getData returns null because
 * the command has no payload.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.List;

public class CommandStepOut implements Command {

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.STEP_OUT.getValue();
	}

	@Override
	public List<Byte> getData() {
		return null;
	}

}
