package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseGetIRWord extends Response {
	//returned bytes: ['write index' 'word value'] OR ['read index' 'word value'] OR ['size' ' word value']
	Integer irValue = null;
	
	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.GET_INTERNAL_RAM.getValue();
	}
	
	private ResponseGetIRWord() {
	}
	public ResponseGetIRWord(byte[] data) {
		this();
		if(data == null) return;
		if(data.length != 3) return;
		
		// Byte 0 is the index, and bytes 1 and 2 form the word, masked to 0..65535.
		this.irValue = convertShort(data, 1) & 0xffff;
		
		this.validated = true;
	}
	
	public int getWord()
	{
		// Returns 0 when the payload was rejected.
		if(this.irValue == null) return 0;
		return irValue.intValue();
	}

}
