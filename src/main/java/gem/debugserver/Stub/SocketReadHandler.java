package gem.debugserver.Stub;

import com.fazecast.jSerialComm.SerialPort;
import com.google.common.io.LittleEndianDataInputStream;

import gem.debugserver.LOGGER;
import gem.debugserver.Stub.StubProtocol.ProtocolPacket;
import gem.debugserver.Stub.StubProtocol.Response;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;

/**
 * Reads the socket input on its own thread and hands every message
 * terminated by the stop byte to the listener
 */
public class SocketReadHandler extends Thread {
    private Socket socket;
    private LittleEndianDataInputStream in_stream;
    private StubEventListener listener = new StubEventListener();

    private volatile boolean run;
    private int stopByte;
    // Bytes read after the last stop byte, the start of a message whose rest is still to come
    private byte[] pending = new byte[0];

    private SocketReadHandler() {
        socket = null;
        in_stream = null;
        run = true;
        stopByte = ProtocolPacket.STOPBYTE & 0xFF;
    }

    public SocketReadHandler(final Socket s) {
        this();
        socket = s;

        InputStream inS = null;
        synchronized (socket) {
            try {
                inS = socket.getInputStream();
            } catch (IOException e) {
                run = false;
                LOGGER.error(e.getMessage());
                return;
            }
        }
        if (inS != null) {
            in_stream = new LittleEndianDataInputStream(new BufferedInputStream(inS));
        }
    }

    @Override
    public void run() {
        // The loop polls available() without blocking, so it spins until end() clears the flag.
        while (run) {
            try {
                int available = in_stream.available();

                if (available > 0) {
                    // One read may hold several messages or only part of one; the bytes after the
                    // last stop byte of the previous read come first, as the start of a message.
                    byte buffer[] = Arrays.copyOf(pending, pending.length + available);
                    int readSize = pending.length + in_stream.read(buffer, pending.length, available);

                    int index_offset = 0;
                    for (int index = 0; index < readSize; ++index) {
                        int bufferByte = buffer[index] & 0xFF;

                        if (bufferByte == stopByte) {

                            // [index_offset, index]
                            int copyIndex = index + 1;
                            // copyIndex is at most readSize, which never exceeds buffer.length, so
                            // this clamp never changes it.
                            if (copyIndex > buffer.length) {
                                copyIndex = buffer.length;
                            }

                            // The slice keeps the trailing stop byte, which the listener's decoder
                            // strips before decoding.
                            byte[] message = Arrays.copyOfRange(buffer, index_offset, copyIndex);
                            serialEvent(message);

                            // The next message starts just after this stop byte.
                            index_offset = index + 1;
                        }
                    }
                    pending = Arrays.copyOfRange(buffer, index_offset, readSize);
                }
            } catch (IOException | NullPointerException e) {
                // ignored, the loop keeps polling
            } catch (RuntimeException e) {
                // ignored, the loop keeps polling
            }
        }
    }

    public void end() {
        // Ends the loop after its current pass; the socket is left for its owner to close.
        run = false;
    }

    public <R extends Response> void setResponseListener(final ResponseCallback<R> callback) {
        listener.setResponseListener(callback);
    }

    private void serialEvent(byte[] buffer) {
        if (listener != null) {
            SocketPortEvent event = null;
            synchronized (socket) {
                event = new SocketPortEvent(socket, SerialPort.LISTENING_EVENT_DATA_RECEIVED, buffer);
            }
            listener.socketEvent(event);
        }
    }

    public int getStopByte() {
        return stopByte;
    }

    public void setStopByte(int stopByte) {
        // Masked to 0..255 so it can equal an unsigned buffer byte; setting 0x1C0 gives 0xC0.
        this.stopByte = stopByte & 0xFF;
    }
}
