/*
 * Parses a register dump with the pause reply's 18-byte layout: page index at offset 0, then CIP,
 * FRM, STK and HEA at 2, 6, 10 and 14. Unlike pause, any other length leaves it unvalidated with
 * every field zero.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponseRegisters extends Response {
	
	short page_index = 0x0000;
	int cip = 0x00000000;
	int frm = 0x00000000;
	int stk = 0x00000000;
	int hea = 0x00000000;
	
	private ResponseRegisters() {
	}
	
	public ResponseRegisters(byte[] data) {
		this();
		if(data == null) return;
		if(data.length != 18) return;
		
		this.page_index = convertShort(data, 0);
		this.cip = convertInt(data, 2);
		this.frm = convertInt(data, 6);
		this.stk = convertInt(data, 10);
		this.hea = convertInt(data, 14);
		
		this.validated = true;
	}
	
	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.COMMON_REGISTERS.getValue();
	}
	
	public int getPageIndex() {
		// The mask maps the signed short to 0..65535.
		return this.page_index & 0xffff;
	}
	
	public int getCIP() {
		return this.cip;
	}
	
	public int getFRM() {
		return this.frm;
	}
	
	public int getSTK() {
		return this.stk;
	}
	
	public int getHEA() {
		return this.hea;
	}

}
