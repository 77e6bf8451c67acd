/*
 * Builds the memory-read command; getData lays out the start address followed by the count, each
 * turned into bytes by Command.convert.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandMemRead implements Command {

	int address;
	int count;

	@SuppressWarnings("unused")
	private CommandMemRead() {
	}

	public CommandMemRead(final int adr, final int cnt) {
		address = adr;
		count = cnt;
	}

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.MEMORY_READ.getValue();
	}

	@Override
	public List<Byte> getData() {
		// Convert adr, size
		List<Byte> data = new ArrayList<Byte>();
		data.addAll(Arrays.asList(Command.convert(address)));
		// The count follows the address, so the receiver reads the address bytes first; each call
		// builds a new list.
		data.addAll(Arrays.asList(Command.convert(count)));
		return data;
	}
}
