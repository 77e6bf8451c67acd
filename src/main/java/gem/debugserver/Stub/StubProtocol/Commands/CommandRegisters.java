/*
 * Builds the register-read command, which is the COMMON_REGISTERS opcode alone; getData returns
 * null because there is no payload.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.List;

public class CommandRegisters implements Command {

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.COMMON_REGISTERS.getValue();
	}

	@Override
	public List<Byte> getData() {
		return null;
	}
}
