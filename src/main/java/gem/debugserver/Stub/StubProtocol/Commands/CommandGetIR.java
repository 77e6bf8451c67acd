/*
 * Builds the internal-RAM read command, whose payload is a type byte followed by the index turned
 * into bytes by Command.convert.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandGetIR implements Command {

	byte irType;
	short irIndex;

	@SuppressWarnings("unused")
	private CommandGetIR() {
	}

	public CommandGetIR(final byte type, final short index) {
		irType = type;
		irIndex = index;
	}

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.GET_INTERNAL_RAM.getValue();
	}

	@Override
	public List<Byte> getData() {
		// Convert type, index
		List<Byte> data = new ArrayList<Byte>();
		data.add(irType);
		// The type byte always comes first, and the index bytes follow in the order
		// Command.convert returns them.
		data.addAll(Arrays.asList(Command.convert(irIndex)));
		return data;
	}

}
