/*
 * Parses an internal-RAM reply holding a colour as a four-byte int after one leading index byte;
 * only a five-byte payload is read and validated.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseGetIRColor extends Response {
	//returned bytes: ['write index' 'argb_int_value']
	Integer irValue = null;
	
	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.GET_INTERNAL_RAM.getValue();
	}
	
	private ResponseGetIRColor() {
	}
	public ResponseGetIRColor(byte[] data) {
		this();
		if(data == null) return;
		if(data.length != 5) return;
		
		this.irValue = convertInt(data, 1);
		
		this.validated = true;
	}
	
	public int getInt()
	{
		// An unvalidated reply reads as 0, the same as a real value of 0.
		if(this.irValue == null) return 0;
		return irValue.intValue();
	}

}
