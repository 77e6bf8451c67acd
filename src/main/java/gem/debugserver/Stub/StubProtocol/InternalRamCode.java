/*
 * Lists the one-byte codes for getting and setting byte, word, string and color values, each read
 * through getValue().
 */
package gem.debugserver.Stub.StubProtocol;

public enum InternalRamCode {
	GET_BYTE(0x4c), GET_WORD(0x64), GET_STRING(0x3a), GET_COLOR(0x76), SET_BYTE(0x55), SET_WORD(0x6d), SET_STRING(0x3d), SET_COLOR(
			0x75);
	private int value;

	private InternalRamCode(final int val) {
		value = val;
	}

	public int getValue() {
		return value;
	}
}
