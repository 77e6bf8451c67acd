/*
 * Parses a memory-write reply whose first byte is an error code; any non-empty payload validates
 * it, whatever the code.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseMemWrite extends Response {
	
	int error_code = 0;
	
	private ResponseMemWrite() {
	}
	
	public ResponseMemWrite(byte[] data) {
		if(data == null) return;
		if(data.length < 1) return;
		
		// The byte is sign-extended, so 0xFF reads back as -1.
		this.error_code = data[0];
		
		this.validated = true;
	}
	
	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.MEMORY_WRITE.getValue();
	}
	
	public int getErrorCode()
	{
		return this.error_code;
	}

}
