/*
 * Turns each delimited message from the stub into a typed Response and passes it to one registered
 * callback. It serves both transports: jSerialComm calls serialEvent with messages already split
 * at the stop byte, and SocketReadHandler calls socketEvent with messages it split the same way.
 * Each message is logged in hex, stripped of its trailing stop byte, decoded, checked by CRC and
 * then mapped by opcode to a response class. The callback is called even when the result is null,
 * so a waiting request completes with null instead of timing out.
 */
package gem.debugserver.Stub;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortMessageListener;

import gem.debugserver.LOGGER;
import gem.debugserver.Stub.StubProtocol.CommandOpCode;
import gem.debugserver.Stub.StubProtocol.InternalRamCode;
import gem.debugserver.Stub.StubProtocol.ProtocolPacket;
import gem.debugserver.Stub.StubProtocol.Response;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseAttach;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseContinue;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseGetIRByte;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseGetIRColor;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseGetIRString;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseGetIRWord;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemRead;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemWrite;
import gem.debugserver.Stub.StubProtocol.Responses.ResponsePause;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseRegisters;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseRunToLine;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseSetBreakpoint;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseStepInto;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseStepOut;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseStepOver;

import java.util.Arrays;

public class StubEventListener implements SerialPortMessageListener {

    /**
     * Holds only the stop byte. With delimiterIndicatesEndOfMessage returning true, jSerialComm
     * ends each message at that byte and includes it, which is why handlePacketReceived drops the
     * last byte.
     */
    private final byte[] delimiters;

    /**
     * A single callback shared by both event paths. Each registration replaces it, and while it is
     * null, decoded replies are discarded.
     */
    ResponseCallback response_callback;

    public StubEventListener() {
        delimiters = new byte[] { ProtocolPacket.STOPBYTE };
    }

    public void setResponseListener(final ResponseCallback listen) {
        response_callback = listen;
    }

    /**
     * Tells jSerialComm to report only received-data events, the one event type both handlers act
     * on.
     */
    @Override
    public int getListeningEvents() {
        return SerialPort.LISTENING_EVENT_DATA_RECEIVED;
    }

    /**
     * Handles events built by SocketReadHandler the same way serialEvent handles serial ones; any
     * event type other than data received is ignored.
     */
    public void socketEvent(SocketPortEvent event) {
        switch (event.getEventType()) {
            case SerialPort.LISTENING_EVENT_DATA_RECEIVED: {

                Response message = handlePacketReceived(event.getReceivedData());
                if (response_callback != null) {
                    response_callback.call(message);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        switch (event.getEventType()) {
            case SerialPort.LISTENING_EVENT_DATA_RECEIVED: {

                Response message = handlePacketReceived(event.getReceivedData());
                if (response_callback != null) {
                    response_callback.call(message);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Builds a hex string of the raw bytes for the console log without zero padding; bytes 0x0A
     * and 0xFF log as " a ff".
     */
    private Response handlePacketReceived(byte[] bytes) {

        String sMessage = "";
        for (byte b : bytes) {
            sMessage += " " + Integer.toHexString(b & 0xFF);
        }
        LOGGER.console("[READ::Stub]\t" + sMessage);

        // Decode the message without its trailing delimiter
        byte[] decoded = ProtocolPacket.decode(Arrays.copyOf(bytes, (bytes.length - 1)));
        // The CRC is computed over the decoded packet as received, and any non-zero result marks
        // it as damaged. The resulting null still reaches the callback.
        short crc = ProtocolPacket.calcCrc(decoded);
        if (crc != 0) {
            return null;
        }
        ProtocolPacket received = new ProtocolPacket(decoded);

        // Handle the response and wrap as a message
        return ResponseHandler(received);
    }

    /**
     * Opcodes whose replies carry no data are handled first, each with a response built from true.
     * Data-carrying opcodes then get the packet data. Error opcodes, RESTART, unknown opcodes and
     * unknown internal RAM subtypes all end in null.
     */
    private Response ResponseHandler(ProtocolPacket packet) {

        if (packet == null) {
            return null;
        }

        int opcode = packet.getOpCode();

        //
        // CHECK THE STATIC SIZED MESSAGES
        //

        if (CommandOpCode.ERROR_CRC.getValue() == opcode) {
            // Error opcodes are only logged to standard output and return null, the same outcome
            // as a reply that never parsed.
            System.out.println("Listener--- CRC ERROR");
            return null;
        } else if (CommandOpCode.ERROR_FRAME.getValue() == opcode) {
            System.out.println("Listener--- Framing ERROR");
            return null;
        } else if (CommandOpCode.ERROR_TIME.getValue() == opcode) {
            System.out.println("Listener--- Timeout ERROR");
            return null;
        } else if (CommandOpCode.STEP_INTO.getValue() == opcode) {
            System.out.println("Listener--- Common registers");
            return new ResponseStepInto(true);
        } else if (CommandOpCode.RUN_TO_LINE.getValue() == opcode) {
            System.out.println("Listener--- Run to Line");
            return new ResponseRunToLine(true);
        }
        else if (CommandOpCode.STEP_OUT.getValue() == opcode) {
            System.out.println("Listener--- Step Out");
            return new ResponseStepOut(true);
        }
        else if (CommandOpCode.RESTART.getValue() == opcode) {
            // RESTART returns nothing here and falls through. It matches none of the data opcodes
            // below, so it ends in null.
            System.out.println("Listener--- Restart");
        }
        else if (CommandOpCode.CONTINUE.getValue() == opcode) {
            System.out.println("Listener--- Continue");
            return new ResponseContinue(true);
        }
        else if (CommandOpCode.STEP_OVER.getValue() == opcode) {
            System.out.println("Listener--- Step Over");
            return new ResponseStepOver(true);
        }
        

        //
        // THE LAST VALUES ARE DATA
        //
        byte[] data = packet.getData();

        // CHECK THE MESSAGES CARRYING DATA
        if (CommandOpCode.COMMON_REGISTERS.getValue() == opcode) {
            System.out.println("Listener--- Common registers");
            return new ResponseRegisters(data);
        } else if (CommandOpCode.ATTACH.getValue() == opcode) {
            System.out.println("Listener--- Attach");
            return new ResponseAttach(data);
        }  else if (CommandOpCode.MEMORY_READ.getValue() == opcode) {
            System.out.println("Listener--- Memory Read");
            return new ResponseMemRead(data);
        } else if (CommandOpCode.MEMORY_WRITE.getValue() == opcode) {
            System.out.println("Listener--- Memory Write");
            return new ResponseMemWrite(data);
        } else if (CommandOpCode.PAUSE.getValue() == opcode) {
            System.out.println("Listener--- Attach");
            return new ResponsePause(data);
        } else if (CommandOpCode.SET_BREAKPOINT.getValue() == opcode) {
            System.out.println("Listener--- Set Breakpoint");
            return new ResponseSetBreakpoint(data);
        } else if (CommandOpCode.GET_INTERNAL_RAM.getValue() == opcode) {
            System.out.println("Listener--- Get Internal Ram");

            // The first data byte picks the internal RAM subtype, so a reply with no data cannot
            // be classified. The whole data array, subtype byte included, goes to the response
            // constructor.
            if (data.length < 1) {
                return null;
            } else {
                byte ir_type = data[0];
                // getValue() is cast to byte before comparing, so a subtype code above 127 still
                // matches the signed data byte.
                if ((byte) InternalRamCode.GET_BYTE.getValue() == ir_type) {
                    return new ResponseGetIRByte(data);
                } else if ((byte) InternalRamCode.GET_WORD.getValue() == ir_type) {
                    return new ResponseGetIRWord(data);
                } else if ((byte) InternalRamCode.GET_COLOR.getValue() == ir_type) {
                    return new ResponseGetIRColor(data);
                } else if ((byte) InternalRamCode.GET_STRING.getValue() == ir_type) {
                    return new ResponseGetIRString(data);
                }
            }
        }

        // handle errors or return null
        return null;
    }

    /**
     * jSerialComm uses this array to split incoming serial data into messages.
     */
    @Override
    public byte[] getMessageDelimiter() {
        return delimiters;
    }

    @Override
    public boolean delimiterIndicatesEndOfMessage() {
        return true;
    }

}
