/*
 * Step-into reply with no payload; the boolean constructor sets validity directly, and the
 * no-argument one leaves the inherited default.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseStepInto extends Response {
	public ResponseStepInto() {
	}
	
	public ResponseStepInto(boolean val) {
		this.validated = val;
	}

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.STEP_INTO.getValue();
	}

}
