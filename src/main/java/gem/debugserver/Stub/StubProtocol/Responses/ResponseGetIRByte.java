package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseGetIRByte extends Response {
	//returned bytes: ['write index' 'byte value'] OR ['read index' 'byte value'] OR ['size' ' byte value']
	Integer irValue = null;
	
	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.GET_INTERNAL_RAM.getValue();
	}
	
	private ResponseGetIRByte() {
	}
	public ResponseGetIRByte(byte[] data) {
		this();
		if(data == null) return;
		if(data.length != 2) return;
		
		// Byte 0 is the index and is dropped; the value is masked to 0..255, so 0xFF reads as 255.
		this.irValue = data[1] & 0xff;
		
		this.validated = true;
	}
	
	public int getByte()
	{
		// Returns 0 when the payload was rejected, so check validation to tell it apart from a
		// real zero.
		if(this.irValue == null) return 0;
		return irValue.intValue();
	}

}
