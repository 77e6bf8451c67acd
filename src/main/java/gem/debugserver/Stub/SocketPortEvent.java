package gem.debugserver.Stub;

import java.net.Socket;

/**
 * A message read from the stub socket, handed to StubEventListener the way jSerialComm hands on
 * a serial port event: its event type and the bytes received.
 */
public class SocketPortEvent {
    private final int eventType;
    private final byte[] receivedData;

    public SocketPortEvent(final Socket socket, final int eventType, final byte[] receivedData) {
        this.eventType = eventType;
        this.receivedData = receivedData;
    }

    public int getEventType() {
        return eventType;
    }

    /**
     * Returns the array itself, not a copy, so a listener that changes it changes it for every
     * holder.
     */
    public byte[] getReceivedData() {
        return receivedData;
    }
}
