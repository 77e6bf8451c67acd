package gem.debugserver.Stub.StubProtocol;

import java.util.List;

/**
 * A command sent to the stub: its opcode and its payload bytes. Multi-byte values are sent
 * little-endian, low byte first, like the replies that Response reads.
 */
public interface Command {

	byte getOpCode();

	List<Byte> getData();

	static Byte[] convert(final short value) {
		return new Byte[] { (byte) value, (byte) (value >> 8) };
	}

	/**
	 * Example: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}; each cast keeps only the low eight
	 * bits of its shift.
	 */
	static Byte[] convert(final int value) {
		return new Byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}
}
