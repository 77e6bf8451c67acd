/*
 * Step-over reply with no payload, whose validity is set only by the boolean constructor's flag.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseStepOver extends Response {
	public ResponseStepOver() {
	}
	
	public ResponseStepOver(boolean val) {
		this.validated = val;
	}

	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.STEP_OVER.getValue();
	}

}
