/*
 * Parses the attach reply: exactly two bytes become the CRC and set validated, while null or any
 * other length leaves it unvalidated.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseAttach extends Response {
	
	private short crc;
	
	public ResponseAttach() {
	}
	
	public ResponseAttach(byte[] data) {
		if (data == null) return;
		if (data.length != 2) return;
		this.crc = convertShort(data, 0);
		this.validated = true;
	}
	
	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.ATTACH.getValue();
	}

	public int getCRC() {
		// The mask undoes sign extension, so a stored -1 returns 65535.
		return crc & 0xffff;
	}

}
