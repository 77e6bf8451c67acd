/*
 * Builds the attach command, which is the ATTACH opcode alone; getData returns null because there
 * is no payload.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.List;

public class CommandAttach implements Command {

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.ATTACH.getValue();
	}

	@Override
	public List<Byte> getData() {
		return null;
	}

}
