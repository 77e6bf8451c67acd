package gem.debugserver;

import gem.debugserver.Stub.ResponseCallback;
import gem.debugserver.Stub.StubConnection;
import gem.debugserver.Stub.StubProtocol.Response;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemRead;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A target held in the test: answers memory reads from its cells (zero elsewhere) and records the
 * breakpoint lines it is sent.
 */
class MemoryStub extends StubConnection {
	final Map<Integer, Integer> cells = new HashMap<>();
	List<Integer> breakpointLines;

	@Override
	public ResponseMemRead request_MemRead(int address, int count) {
		ByteBuffer reply = ByteBuffer.allocate(4 * (count + 1)).order(ByteOrder.LITTLE_ENDIAN).putInt(address);
		for (int i = 0; i < count; i++)
			reply.putInt(cells.getOrDefault(address + 4 * i, 0));
		return new ResponseMemRead(reply.array());
	}

	@Override
	public boolean request_SetBreakpoint(short pageID, List<Integer> lines) {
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
		return "memory";
	}
}
