package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseGetIRString extends Response {
	//returned bytes: ['write index' text bytes... 'last byte'], the first and last byte are not part of the string
	String irValue = null;
	
	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.GET_INTERNAL_RAM.getValue();
	}
	
	private ResponseGetIRString() {
	}
	public ResponseGetIRString(byte[] data) {
		this();
		if(data == null) return;
		
		int count = data.length;
		// The first and last bytes are framing, so two bytes is an empty string and fewer is
		// rejected.
		if(count < 2) return;
		// This uses the platform default charset; for example, 5 bytes give the 3 bytes at offsets
		// 1 to 3.
		this.irValue = new String(data, 0x01, count-0x02);
		
		if(this.irValue != null)
		this.validated = true;
	}
	
	public String getString()
	{
		// This is null when the payload was rejected.
		return this.irValue;
	}

}
