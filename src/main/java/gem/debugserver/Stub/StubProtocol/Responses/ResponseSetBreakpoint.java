/*
 * Parses a one-byte set-breakpoint status, validated only when that byte is 0; the no-argument
 * constructor sets the code to -1.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseSetBreakpoint extends Response {

	int code;
	public ResponseSetBreakpoint() {
		this.code = -1; 
	}

	public ResponseSetBreakpoint(byte[] data) {
		if(data.length != 1) return;
		this.code = data[0];
		if(this.code == 0) this.validated = true;
	}

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.SET_BREAKPOINT.getValue();
	}

	
}
