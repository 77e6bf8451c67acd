/*
 * Base for decoded stub replies: subclasses set validated and supply their opcode, and the static
 * helpers read little-endian ints and shorts from a byte array at an offset.
 */
package gem.debugserver.Stub.StubProtocol;

public abstract class Response {
	protected boolean validated = false;

	public boolean validated() {
		return validated;
	}

	public abstract byte getOpCode();

	public static int convertInt(byte[] bytes, int start) {
		final int res = (bytes[start + 0] & 0xFF) | (bytes[start + 1] << 0x08) & 0xFF00
				| (bytes[start + 2] << 0x10) & 0xFF0000 | (bytes[start + 3] << 0x18) & 0xFF000000;
		return res;
	}

	public static short convertShort(byte[] bytes, int start) {
		final short res = (short) ((bytes[start + 0] & 0xFF) | (bytes[start + 1] << 0x08));
		return res;
	}

}
