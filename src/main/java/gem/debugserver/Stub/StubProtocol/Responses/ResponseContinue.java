/*
 * Continue reply with no payload; validity is just the flag passed to the boolean constructor,
 * else the inherited default.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseContinue extends Response {
	public ResponseContinue() {
	}

	public ResponseContinue(boolean b) {
		super();
		this.validated = b;
	}

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.CONTINUE.getValue();
	}

}
