/*
 * Run-to-line reply with no payload; the boolean constructor sets validity directly, and the
 * no-argument one keeps the inherited default.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseRunToLine extends Response {
	public ResponseRunToLine() {
	}

	public ResponseRunToLine(boolean b) {
		super();
		this.validated = b;
	}

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.RUN_TO_LINE.getValue();
	}
}
