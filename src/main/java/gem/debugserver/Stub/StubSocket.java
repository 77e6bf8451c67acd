/*
 * TCP transport for the stub. connect opens a client socket to a port on the local host, keeps its
 * output stream for write and starts a SocketReadHandler thread that splits incoming bytes at the
 * stop byte and feeds them to its listener. Callbacks go to that thread's listener, so they take
 * effect only after connect has created it. end stops the reading thread and closes the socket.
 */
package gem.debugserver.Stub;

import gem.debugserver.LOGGER;
import gem.debugserver.Stub.StubProtocol.ProtocolPacket;
import gem.debugserver.Stub.StubProtocol.Response;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class StubSocket extends StubConnection {

    Socket socket;
    OutputStream out;
    SocketReadHandler read_loop;

    public StubSocket() {
        super();
        socket = null;
        out = null;
        read_loop = null;
    }

    public StubSocket(final String sAddress) {
        this();
        connect(sAddress);
    }

    @Override
    protected void write(byte[] message) {
        // Nothing is written while socket is null. A write or flush failure is logged, and the
        // message is then not echoed to the console.
        if (socket != null && socket.isConnected()) {

            try {
                out.write(message);
            } catch (IOException e) {
                LOGGER.error("Failed to write bytes out over socket: " + e.getMessage());
                return;
            }

            try {
                out.flush();
            } catch (IOException e) {
                LOGGER.error("Failed to flush socket output buffer: " + e.getMessage());
                return;
            }

            String sMessage = "";
            for (byte b : message) {
                sMessage += " " + Integer.toHexString(b & 0xFF);
            }
            LOGGER.console("[WRITE::Debugger]\t" + sMessage);
        }
    }

    @Override
    public boolean isConnected() {
        if (socket != null) {
            return socket.isConnected();
        }
        return false;
    }

    @Override
    public <R extends Response> void registerResponse(final ResponseCallback<R> callback) {
        // Before connect has created read_loop, the callback is dropped, and a request made at
        // that point waits out its full timeout.
        if (read_loop != null) {
            read_loop.setResponseListener(callback);
        }
    }

    @Override
    public boolean connect(final String sAddress) {
        InetAddress address = null;
        int iPort = 0;

        // Attempt to get the localhost
        try {
            // Only the port of sAddress is used. The host part is ignored, and the connection
            // always goes to the local host's address.
            address = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            LOGGER.error("Socket: Cannot find localhost ");
            return false;
        }

        // Check for invalid socket address/port
        String[] sArr = sAddress.split(":");
        // Requires exactly one colon: "localhost:5000" gives port 5000, while "::1:5000" or a bare
        // "5000" fails.
        if (sArr.length != 2) {
            LOGGER.error("Socket: Invalid Socket port/address of " + sAddress);
            return false;
        }

        // Parse the integer port
        try {
            iPort = Integer.parseInt(sArr[1]);
        } catch (NumberFormatException e) {
            // A non-numeric port makes connect return false without logging.
            return false;
        }

        // Attempt to open the client socket to the given address. A player that was just started
        // may not listen yet, so a failed connect is tried again every 100 ms for up to 5 s.
        for (int attempt = 1; socket == null; attempt++) {
            try {
                socket = new Socket(address, iPort);
            } catch (IOException e) {
                // Attempt 50 fails without sleeping, so at most 49 pauses of 100 ms fall between
                // the first and last try. If socket is already set, the loop is skipped and the
                // earlier connection is reused.
                if (attempt >= 50) {
                    LOGGER.error("Socket: Failed to connect to " + sAddress);
                    return false;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    LOGGER.error("Socket: Failed to connect to " + sAddress);
                    return false;
                }
            }
        }

        // Attempt to get the output stream
        try {
            out = socket.getOutputStream();
        } catch (IOException e) {
            LOGGER.error("Socket: to get output stream at " + sAddress);
            return false;
        }

        // The reader is created only once the socket and output stream are ready; setStopByte
        // masks the value to 0..255.
        read_loop = new SocketReadHandler(socket);
        read_loop.setStopByte(ProtocolPacket.STOPBYTE);
        read_loop.start();

        return true;
    }

    public void end() {
        if (socket != null && socket.isConnected()) {

            if (read_loop != null) {
                // This only clears the reader's run flag. Closing the socket below makes its
                // stream fail, the loop ignores that failure, and it exits on its next flag check.
                read_loop.end();
            }

            SocketAddress address = socket.getRemoteSocketAddress();
            try {
                socket.close();
            } catch (IOException e) {
                LOGGER.error("Failed to close: " + address.toString());
                return;
            }

            if (socket.isClosed()) {
                LOGGER.trace("Closed: " + address.toString());
            } else {
                LOGGER.error("Failed to close: " + address.toString());
            }
            // Clearing socket makes isConnected and address report no connection, and lets a later
            // connect open a new socket.
            socket = null;

        }
    }

    @Override
    public String address() {
        if (socket != null) {
            return socket.getRemoteSocketAddress().toString();
        }
        return "null";
    }

}
