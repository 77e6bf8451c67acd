/*
 * Parses a memory-read reply into one int per whole four-byte group; a payload under four bytes
 * stays empty and unvalidated.
 */
package gem.debugserver.Stub.StubProtocol.Responses;

import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.Response;

import java.util.ArrayList;
import java.util.List;

public class ResponseMemRead extends Response {
	
	List<Integer> values = new ArrayList<Integer>();
	
	private ResponseMemRead() {
	}
	public ResponseMemRead(byte[] data) {
		this();
		if(data == null) return;
		if(data.length < 4) return;
		
		// Bytes past the last whole group are ignored: a 10-byte payload yields two values, read
		// from offsets 0 and 4.
		for(int i = 0; i + 4 <= data.length; i+=4)
		{
			Integer val = convertInt(data, i);
			values.add(val);
		}
		
		this.validated = true;
	}
	
	@Override
	public byte getOpCode() {
		return (byte) CommandOpCode.MEMORY_READ.getValue();
	}
	
	public int[] getValues()
	{
		return values.stream().mapToInt(i -> i == null ? 0 : i.intValue()).toArray();
	}

}
