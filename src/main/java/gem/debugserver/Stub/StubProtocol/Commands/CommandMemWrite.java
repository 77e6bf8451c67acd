/*
 * Builds the memory-write command: the constructor packs the int values into little-endian bytes
 * once, and getData puts the converted address in front of them.
 */
package gem.debugserver.Stub.StubProtocol.Commands;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandMemWrite implements Command {

	int address;
	byte[] bvalues;

	@SuppressWarnings("unused")
	private CommandMemWrite() {
	}

	public CommandMemWrite(final int adr, final int[] data) {
		address = adr;
		// Type mem must be LITTLE_ENDIAN
		final ByteBuffer byteBuffer = ByteBuffer.allocate(data.length * 4);
		// The order must be set before asIntBuffer, because the view takes the buffer's order when
		// it is created; for example, 0x11223344 is stored as 44 33 22 11.
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		final IntBuffer intBuffer = byteBuffer.asIntBuffer();
		intBuffer.put(data);
		bvalues = byteBuffer.array();
	}

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.MEMORY_WRITE.getValue();
	}

	@Override
	public List<Byte> getData() {
		// Convert adr, values
		List<Byte> data = new ArrayList<Byte>();
		data.addAll(Arrays.asList(Command.convert(address)));
		// bvalues stays null only if the private no-arg constructor ran, and then the payload is
		// just the address.
		if (bvalues != null) {
			for (byte b : bvalues)
				data.add(b);
		}
		return data;
	}

}
