/*
 * Checks the stub wire format: byte stuffing between stop bytes, the CRC that createPacket
 * appends, and the two readers that turn received bytes into responses. Replies are built with
 * ProtocolPacket and encoded. The leading stop byte is then dropped, and the rest is fed either
 * straight to StubEventListener or over a loopback socket to SocketReadHandler.
 */
package gem.debugserver.Stub.StubProtocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import gem.debugserver.Stub.SocketPortEvent;
import gem.debugserver.Stub.SocketReadHandler;
import gem.debugserver.Stub.StubEventListener;
import gem.debugserver.Stub.StubProtocol.Commands.CommandMemRead;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemRead;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ProtocolPacketTest {

	@Test
	void encodeEscapesStopAndEscapeBytesBetweenStopBytesAndDecodeRestoresThem() {
		byte[] packet = { 0x02, (byte) 0xC0, 0x11, (byte) 0xDB, 0x22 };
		byte[] encoded = ProtocolPacket.encode(packet);
		// Each 0xC0 in the data becomes 0xDB 0xDC, each 0xDB becomes 0xDB 0xDD, and a 0xC0 opens
		// and closes the frame, so five bytes grow to nine.
		assertArrayEquals(new byte[] { (byte) 0xC0, 0x02, (byte) 0xDB, (byte) 0xDC, 0x11, (byte) 0xDB, (byte) 0xDD,
				0x22, (byte) 0xC0 }, encoded);
		assertArrayEquals(packet, ProtocolPacket.decode(Arrays.copyOfRange(encoded, 1, encoded.length)));
	}

	@Test
	void crcIsModbusCrc16AndAPacketWithItsCrcChecksToZero() {
		// The standard check input for CRC-16/MODBUS gives 0x4B37.
		assertEquals((short) 0x4B37, ProtocolPacket.calcCrc("123456789".getBytes(StandardCharsets.US_ASCII)));

		// A memory read of 2 cells at 0x100: opcode, length, address and count low byte first, CRC
		CommandMemRead read = new CommandMemRead(0x100, 2);
		ProtocolPacket packet = new ProtocolPacket();
		packet.setOpCode(read.getOpCode());
		read.getData().forEach(b -> packet.addData(b));
		byte[] bytes = packet.createPacket();
		assertArrayEquals(new byte[] { 0x02, 8, 0, 1, 0, 0, 2, 0, 0, 0 }, Arrays.copyOf(bytes, 10));
		// With its own CRC appended, the packet's CRC comes out to zero.
		assertEquals(0, ProtocolPacket.calcCrc(bytes));
		// Flipping one bit of the address byte must leave a nonzero CRC.
		bytes[3] ^= 1;
		assertNotEquals(0, ProtocolPacket.calcCrc(bytes));
	}

	@Test
	void listenerHandsOnIntactRepliesAlsoSplitAcrossReadsAndNullForACorruptOne() throws Exception {
		AtomicReference<Response> received = new AtomicReference<>();
		StubEventListener listener = new StubEventListener();
		listener.setResponseListener(received::set);
		ProtocolPacket reply = new ProtocolPacket();
		reply.setOpCode((byte) CommandOpCode.MEMORY_READ.getValue());
		// Two 32-bit little-endian values, 0x10 and 0xC0; the 0xC0 has to be escaped on the wire.
		reply.addData(new byte[] { 0x10, 0, 0, 0, (byte) 0xC0, 0, 0, 0 });
		byte[] encoded = ProtocolPacket.encode(reply.createPacket());
		// The target sends no leading stop byte; the message ends at the trailing one
		byte[] message = Arrays.copyOfRange(encoded, 1, encoded.length);

		listener.socketEvent(new SocketPortEvent(null, SerialPort.LISTENING_EVENT_DATA_RECEIVED, message));
		ResponseMemRead read = (ResponseMemRead) received.get();
		assertTrue(read.validated());
		assertArrayEquals(new int[] { 0x10, 0xC0 }, read.getValues());

		// message[2] is the first data byte, 0x10, and becomes 0x11, so the CRC check fails and
		// the listener hands on null.
		message[2] ^= 1;
		listener.socketEvent(new SocketPortEvent(null, SerialPort.LISTENING_EVENT_DATA_RECEIVED, message));
		assertNull(received.get());

		// From the player's socket, a reply whose first part comes in a read of its own
		message[2] ^= 1;
		InetAddress local = InetAddress.getLoopbackAddress();
		// Port 0 takes any free loopback port, and the backlog of 1 is enough for the single
		// adapter connection.
		try (ServerSocket server = new ServerSocket(0, 1, local);
				Socket adapter = new Socket(local, server.getLocalPort());
				Socket player = server.accept()) {
			CompletableFuture<Response> whole = new CompletableFuture<>();
			SocketReadHandler reader = new SocketReadHandler(adapter);
			reader.setResponseListener(whole::complete);
			reader.start();
			// The pause lets the first four bytes arrive as a read of their own, so the handler
			// must hold them until the trailing stop byte comes.
			player.getOutputStream().write(message, 0, 4);
			Thread.sleep(200);
			player.getOutputStream().write(message, 4, message.length - 4);
			// Waits at most five seconds for the reassembled reply.
			assertArrayEquals(new int[] { 0x10, 0xC0 }, ((ResponseMemRead) whole.get(5, TimeUnit.SECONDS)).getValues());
			reader.end();
		}
	}
}
