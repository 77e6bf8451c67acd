/*
 * Builds the run-to-line command, whose payload is just the target address turned into bytes by
 * Command.convert.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandRunTo implements Command {
	int address;

	@SuppressWarnings("unused")
	private CommandRunTo() {
	}

	public CommandRunTo(final int adr) {
		address = adr;
	}

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.RUN_TO_LINE.getValue();
	}

	@Override
	public List<Byte> getData() {
		List<Byte> data = new ArrayList<Byte>();
		// Each call returns a new list, so a caller can change it without changing the command.
		data.addAll(Arrays.asList(Command.convert(address)));
		return data;
	}

}
