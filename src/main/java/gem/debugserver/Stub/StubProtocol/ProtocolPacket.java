/*
 * Frames debug-stub messages. createPacket lays out the opcode, an optional one-byte count with
 * the data, and a CRC-16 sent low byte first. encode then escapes stop and escape bytes in SLIP
 * style and wraps the frame in stop bytes. On receipt, decode undoes the escaping up to the first
 * stop byte, and the byte[] constructor splits the result back into opcode, data and CRC.
 */
package gem.debugserver.Stub.StubProtocol;

import java.util.ArrayList;
import java.util.List;

public class ProtocolPacket {
	public static final byte STOPBYTE = (byte) 0xC0;
	private static final byte ESCAPEBYTE = (byte) 0xDB;
	private static final byte ESCAPEBYTE_1 = (byte) 0xDC;
	private static final byte ESCAPEBYTE_2 = (byte) 0xDD;

	private byte opcode = 0;
	private List<Byte> data = new ArrayList<Byte>();
	private short crc = 0;

	public ProtocolPacket() {
	}

	/**
	 * Expects a decoded frame laid out as opcode, count, data, CRC low, CRC high; for example,
	 * {02, 01, 55, L, H} gives data [55] and takes the CRC from indices 3 and 4.
	 */
	public ProtocolPacket(byte[] decoded_packet) {
		opcode = decoded_packet[0];
		int i = 1;
		int packet_size = decoded_packet.length;

		if (packet_size > 3) {
			data = new ArrayList<Byte>();
			for (i = 2; i < packet_size - 2; i++) { // i = 2, skip the OPCODE and
				// Data count
				data.add(decoded_packet[i]);
			}
		} else {
			// With three bytes or fewer there is no payload, so i stays 1 and the CRC comes from
			// indices 1 and 2.
			data = null;
		}
		// The CRC is sent low byte first, as createPacket pushes it
		crc = (short) ((decoded_packet[i] & 0xFF) | (decoded_packet[i + 1] << 0x08));
	}

	public void setOpCode(final byte op) {
		opcode = op;
	}

	public byte[] getData() {
		if (data != null && !data.isEmpty()) {
			Byte[] Bytes = data.toArray(new Byte[data.size()]);
			// Convert each element to a primitive type
			byte[] ret = new byte[Bytes.length];
			for (int i = 0; i < Bytes.length; i++)
				ret[i] = Bytes[i].byteValue();
			return ret;
		} else
			return null;
	}

	public void addData(final byte[] bytes) {
		for (byte b : bytes) {
			data.add(b);
		}
	}

	public void addData(final byte b) {
		data.add(b);
	}

	public void addData(final String data) {

	}

	public byte[] createPacket() {
		List<Byte> packet = new ArrayList<Byte>();
		packet.add(opcode);
		if (data != null && !data.isEmpty()) {
			int size = 0;
			// The count is one byte, so at most 255 data bytes are sent and any beyond that are
			// dropped; with no data the count byte is left out as well.
			if (data.size() > 0xFF)
				size = 0xFF;
			else
				size = data.size();
			packet.add((byte) size);
			for (int i = 0; i < size; i++) {
				packet.add(data.get(i));
			}
		}
		crc = calcCrc(packet);
		// Must push LSB firstly
		byte crc_LSB = (byte) (crc & 0xFF);
		// The >>> 8 on the sign-extended short still leaves bits 8 to 15 in the low byte that the
		// cast keeps.
		byte crc_MSB = (byte) (crc >>> 8);
		packet.add(crc_LSB);
		packet.add(crc_MSB);

		Byte[] Bytes = packet.toArray(new Byte[packet.size()]);
		// Convert each element to a primitive type
		byte[] ret = new byte[Bytes.length];
		for (int i = 0; i < Bytes.length; i++)
			ret[i] = Bytes[i].byteValue();
		return ret;
	}

	/**
	 * In the worst case every byte doubles, hence the 2n+1 buffer; for example, {0D, C0} becomes
	 * C0 0D DB DC C0.
	 */
	public static byte[] encode(byte[] packet) {
		byte[] arr = new byte[(packet.length) * 2 + 1];
		int j = 0;
		byte element;
		for (int i = 0; i < packet.length; i++) {
			element = packet[i];
			if (element == STOPBYTE) {
				arr[j++] = ESCAPEBYTE;
				arr[j] = ESCAPEBYTE_1;
			} else if (element == ESCAPEBYTE) {
				arr[j++] = ESCAPEBYTE;
				arr[j] = ESCAPEBYTE_2;
			} else {
				arr[j] = element;
			}
			j++;
		}

		byte[] bytes = new byte[j + 2];
		System.arraycopy(arr, 0, bytes, 1, j + 1);

		bytes[0] = STOPBYTE;
		bytes[j + 1] = STOPBYTE;
		return bytes;
	}

	/**
	 * Stops at the first stop byte, so the leading stop byte of an encoded frame must be removed
	 * first or the result is empty.
	 */
	public static byte[] decode(byte[] packet) {
		byte[] arr = new byte[packet.length];
		int j = 0;
		byte element;
		for (int i = 0; i < packet.length; i++) {
			element = packet[i];
			if (element == ESCAPEBYTE) {
				byte next = packet[i + 1];
				if (next == ESCAPEBYTE_1) {
					arr[j] = STOPBYTE;
					i++;
				} else if (next == ESCAPEBYTE_2) {
					arr[j] = ESCAPEBYTE;
					i++;
				} else
					arr[j] = element;
			} else if (element == STOPBYTE) {
				break;
			} else {
				arr[j] = element;
			}
			j++;
		}

		byte[] bytes = new byte[j];
		System.arraycopy(arr, 0, bytes, 0, j);
		return bytes;
	}

	public static short calcCrc(final byte[] packet) {
		int crc = 0xFFFF;
		for (byte b : packet) {
			crc = updateCrc(crc, b & 0xFF);
		}
		return (short) crc;
	}

	private static short calcCrc(final List<Byte> packet) {
		int crc = 0xFFFF;
		for (byte b : packet) {
			crc = updateCrc(crc, b & 0xFF);
		}
		return (short) crc;
	}

	/**
	 * Bitwise reflected CRC-16 with polynomial 0xA001 starting from 0xFFFF, the CRC-16/MODBUS
	 * variant; the 0xFF masks at the call sites keep the register within 16 bits.
	 */
	private static int updateCrc(int crc, final int newByte) {
		crc = crc ^ newByte;
		for (byte i = 8; i > 0; i--) {
			if ((crc & 0x0001) == 0x0001) {
				crc = (crc >>> 1) ^ 0xA001;
			} else
				crc = (crc >>> 1);
		}
		return crc;
	}

	/**
	 * The byte opcode is sign-extended, so 0xAA comes back as -86.
	 */
	public int getOpCode() {
		return opcode;
	}
}
