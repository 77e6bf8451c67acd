/*
 * Stands in for a target connection without any I/O. Connecting and the connection checks always
 * report success, while writing, ending and response registration do nothing. A breakpoint request
 * keeps only the line list it was given.
 */
package gem.debugserver;

import gem.debugserver.Stub.ResponseCallback;
import gem.debugserver.Stub.StubConnection;
import gem.debugserver.Stub.StubProtocol.Response;

import java.util.List;

/** A target held in the test: records the breakpoint lines it is sent. */
class RecordingStub extends StubConnection {
	List<Integer> breakpointLines;

	@Override
	public boolean request_SetBreakpoint(short pageID, List<Integer> lines) {
		// Stores the caller's list reference as is, so a test reads back exactly what was sent.
		breakpointLines = lines;
		return true;
	}

	@Override
	public <R extends Response> void registerResponse(ResponseCallback<R> callback) {
	}

	@Override
	public boolean connect(String sAddress) {
		return true;
	}

	@Override
	public void end() {
	}

	@Override
	protected void write(byte[] message) {
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public String address() {
		return "test";
	}
}
