/*
 * Builds the set-breakpoint command: the converted page ID comes first, followed by each converted
 * line number from the list it was given.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandSetBreakpoint implements Command {

	short pageID;
	List<Integer> lines;

	@SuppressWarnings("unused")
	private CommandSetBreakpoint() {
	}

	public CommandSetBreakpoint(final short page, final List<Integer> points) {
		pageID = page;
		// The list is kept by reference, so later changes to it show up in the next getData call.
		lines = points;
	}

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.SET_BREAKPOINT.getValue();
	}

	@Override
	public List<Byte> getData() {
		List<Byte> data = new ArrayList<Byte>();
		data.addAll(Arrays.asList(Command.convert(pageID)));
		for (Integer i : lines) {
			// Null entries are skipped and not encoded, while a null list throws in the loop
			// above.
			if (i != null)
				data.addAll(Arrays.asList(Command.convert(i)));
		}
		return data;
	}

}
