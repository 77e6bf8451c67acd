/*
 * Parses a pause reply, reported under the COMMON_REGISTERS opcode. An 18-byte payload holds a
 * page index and the CIP, FRM, STK and HEA registers and marks the target stopped. A null payload
 * stays unvalidated, and the register fields stay zero unless the full layout arrives.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

public class ResponsePause extends Response {
	
	short page_index = 0x0000;
	int cip = 0x00000000;
	int frm = 0x00000000;
	int stk = 0x00000000;
	int hea = 0x00000000;
	
	boolean isStopped = false;
	
	
	private ResponsePause()
	{
	}
	
	public ResponsePause(byte[] data) {
		this();
		if(data == null) return;
		if(data.length != 18) { 
			// A reply without registers is valid, but the target is not stopped
			this.validated = true;
			return; 
		}
		
		
		// The offsets 0, 2, 6, 10 and 14 tile the 18 bytes exactly: one two-byte short, then four
		// four-byte ints.
		this.page_index = convertShort(data, 0);
		this.cip = convertInt(data, 2);
		this.frm = convertInt(data, 6);
		this.stk = convertInt(data, 10);
		this.hea = convertInt(data, 14);
		
		this.isStopped = true;
		this.validated = true;
	}
	
	public boolean isStopped()
	{
		return this.isStopped;
	}
	
	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.COMMON_REGISTERS.getValue();
	}
	
	public int getPageIndex() {
		// The mask keeps indices above 32767 positive.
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
