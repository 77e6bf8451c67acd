/*
 * Serial-port transport for the stub. connect opens a named port at 115200 baud and attaches one
 * StubEventListener, which receives messages split at the stop byte, and write sends encoded
 * packets straight to the port. Replies reach whatever callback registerResponse last set on that
 * listener.
 */
package gem.debugserver.Stub;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import gem.debugserver.LOGGER;
import gem.debugserver.Stub.StubProtocol.Response;

public class StubSerial extends StubConnection {

    private SerialPort comPort;
    private StubEventListener listener = new StubEventListener();

    /**
     * Only logs the names of the ports found; no port is opened until connect.
     */
    public StubSerial() {
        super();

        comPort = null; // initialize the object

        // Get and print all the available COM ports
        SerialPort[] ports = SerialPort.getCommPorts();

        if (ports.length == 0) {
            LOGGER.trace("No Serial Ports");
        } else {
            LOGGER.trace("COM Ports:");
            for (SerialPort port : ports) {
                LOGGER.trace(port.getSystemPortName());
            }
        }
    }

    public StubSerial(final String sAddress) {
        this();
        connect(sAddress);
    }

    @Override
    public <R extends Response> void registerResponse(final ResponseCallback<R> callback) {
        listener.setResponseListener(callback);
    }

    @Override
    public boolean connect(final String sPort) {

        // getCommPort can throw for a name it cannot resolve. Both that case and a null result
        // make connect return false before the listener is attached.
        try {
            comPort = SerialPort.getCommPort(sPort);
        } catch (SerialPortInvalidPortException e) {
            LOGGER.error(e.getMessage());
            return false;
        }

        if (comPort == null) {
            LOGGER.error("No com port found with the name: " + sPort);
            return false;
        }

        // add the listener to the serial port
        comPort.addDataListener(listener);
        // The listener and baud rate are set before openPort. If opening fails, the listener stays
        // added to that port object.
        comPort.setBaudRate(115200);

        if (!comPort.openPort()) {
            LOGGER.error("Failed to open: " + sPort);
            return false;
        }

        LOGGER.trace("Connected to: " + sPort);

        return true;
    }

    @Override
    public void end() {
        if (comPort != null && comPort.isOpen()) {
            // The listener is removed before closing, so no data is delivered to it during or
            // after the close.
            comPort.removeDataListener();
            if (comPort.closePort()) {
                LOGGER.trace("Closed: " + comPort.getSystemPortName());
            } else {
                LOGGER.error("Failed to close: " + comPort.getSystemPortName());
            }
        }
    }

    @Override
    protected void write(byte[] message) {
        // Writes are skipped when the port was never opened or is closed, and the waiting request
        // then runs out its timeout.
        if (comPort != null && comPort.isOpen()) {
            comPort.writeBytes(message, message.length);
            String sMessage = "";
            for (byte b : message) {
                sMessage += " " + Integer.toHexString(b & 0xFF);
            }
            LOGGER.console("[WRITE::Debugger]\t" + sMessage);
        }
    }

    @Override
    public boolean isConnected() {
        if (comPort != null) {
            return comPort.isOpen();
        }
        return false;
    }

    @Override
    public String address() {
        if (comPort != null) {
            return comPort.getSystemPortName();
        }
        // Returns the text "null" rather than a null reference when no port exists.
        return "null";
    }

}
