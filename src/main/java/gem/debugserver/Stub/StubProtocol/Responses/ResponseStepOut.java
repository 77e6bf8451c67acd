/*
 * Step-out reply carrying no payload; validity is the flag given to the boolean constructor,
 * otherwise the inherited default.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseStepOut extends Response {
		public ResponseStepOut() {
		}
		
		public ResponseStepOut(boolean val) {
			this.validated = val;
		}
	
		@Override
		public byte getOpCode() {
			return (byte) CommandOpCode.STEP_OUT.getValue();
		}
	
	}
