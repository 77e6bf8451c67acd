/*
 * Maps each debug-stub command and error code to its one-byte wire value; callers cast getValue()
 * to byte, so 0x99, 0xAA and 0xBB become negative bytes.
 */
package gem.debugserver.Stub.StubProtocol;

public enum CommandOpCode {
	// Commands
	COMMON_REGISTERS(0x01), MEMORY_READ(0x02), MEMORY_WRITE(0x03), UNHOOK(0x04), CONTINUE(0x05), STEP_OVER(0x06), STEP_INTO(
			0x07), RUN_TO_LINE(0x08), STEP_OUT(0x09), RESTART(0x0A), SET_BREAKPOINT(0x0B), PAUSE(0x0C), ATTACH(0x0D), GET_INTERNAL_RAM(
			0x0F), SET_INTERNAL_RAM(0x10),
	// Errors
	ERROR_CRC(0x99), ERROR_FRAME(0xAA), ERROR_TIME(0xBB);

	private int value;

	private CommandOpCode(final int val) {
		value = val;
	}

	public int getValue() {
		return value;
	}
}
