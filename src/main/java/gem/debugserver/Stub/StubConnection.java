/*
 * Turns each debugger request into a stub command, sends it and, for most requests, blocks until
 * the reply arrives or 500 ms pass. Each request method builds a command. request() packs its
 * opcode and data into a ProtocolPacket, encodes it, registers the reply callback through
 * registerResponse and only then calls write. Replies come back on another thread through that
 * callback, which completes a CompletableFuture that the caller waits on in complete_response.
 * Subclasses supply the transport and keep the registered callback, and a reply that is missing,
 * late or invalid makes a request yield null or false.
 */
package gem.debugserver.Stub;

import gem.debugserver.Stub.StubProtocol.Command;
import gem.debugserver.Stub.StubProtocol.Commands.CommandAttach;
import gem.debugserver.Stub.StubProtocol.Commands.CommandContinue;
import gem.debugserver.Stub.StubProtocol.Commands.CommandGetIR;
import gem.debugserver.Stub.StubProtocol.Commands.CommandMemRead;
import gem.debugserver.Stub.StubProtocol.Commands.CommandMemWrite;
import gem.debugserver.Stub.StubProtocol.Commands.CommandPause;
import gem.debugserver.Stub.StubProtocol.Commands.CommandRegisters;
import gem.debugserver.Stub.StubProtocol.Commands.CommandRunTo;
import gem.debugserver.Stub.StubProtocol.Commands.CommandSetBreakpoint;
import gem.debugserver.Stub.StubProtocol.Commands.CommandStepInto;
import gem.debugserver.Stub.StubProtocol.Commands.CommandStepOut;
import gem.debugserver.Stub.StubProtocol.Commands.CommandStepOver;
import gem.debugserver.Stub.StubProtocol.Commands.CommandUnhook;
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

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Represents a connection and holds onto any necessary state
 * of a Stub connection
 */
public abstract class StubConnection {
    /**
     * Milliseconds each blocking request waits for its reply in complete_response. After that the
     * request reports null or false, even if the reply turns up later.
     */
    private static final int MSG_TIMEOUT = 500;

    //region Messages to STUB

    /**
     * Request the registers
     */
    public ResponseRegisters request_CommonRegisters() {
        // The future completes with whatever the listener delivers. That is null when a reply
        // fails its CRC check or has an unknown opcode, so callers must handle a null result.
        CompletableFuture<ResponseRegisters> future = response_complete_callback(new CommandRegisters());
        return complete_response(future, MSG_TIMEOUT);
    }

    /**
     * Returns getCRC() of a validated attach reply, and null on a timeout or an invalid reply.
     */
    public Integer request_Attach() {
        CompletableFuture<ResponseAttach> future = response_complete_callback(new CommandAttach());
        ResponseAttach response = complete_response(future, MSG_TIMEOUT);

        if (response != null && response.validated()) {
            return response.getCRC();
        }
        return null;
    }

    public ResponsePause request_Pause() {
        CompletableFuture<ResponsePause> future = response_complete_callback(new CommandPause());
        return complete_response(future, MSG_TIMEOUT);
    }

    /**
     * Waits only for the stub to acknowledge the continue. The caller's callback is then left
     * registered, so messages that arrive while the target runs go to it instead of to a future.
     */
    public boolean request_Continue(ResponseCallback callback) {
        CompletableFuture<ResponseContinue> future = new CompletableFuture<ResponseContinue>();
        request(new CommandContinue(), new ResponseCallback<ResponseContinue>() {

            @Override
            public void call(ResponseContinue r) {

                // Runs on the thread that delivers replies. The caller's callback is swapped in
                // before the future completes, so by the time the waiting thread returns, later
                // messages are already routed to that callback.
                if(r!=null && r.validated())
                {
                    registerResponse(callback);
                }
                future.complete(r);
            }

        });

        ResponseContinue response = complete_response(future, MSG_TIMEOUT);
        if (response != null && response.validated()) {
            return true;
        }
        return false;
    }

    public ResponseMemRead request_MemRead(int address, int count) {
        CompletableFuture<ResponseMemRead> future = response_complete_callback(new CommandMemRead(address, count));

        return complete_response(future, MSG_TIMEOUT);
    }

    /**
     * Reads two values at the given address and passes the result on only if getValues() holds
     * exactly three entries and the second is non-zero. A timeout, an invalid reply, a wrong
     * length and a zero second entry all give null; for example {7, 0, 9} returns null, while {7,
     * 5, 9} is returned whole.
     */
    public int[] ReadPreviousFrame(Integer address) {
        ResponseMemRead read = request_MemRead(address, 2);
        if (read != null && read.validated()) {
            int[] frameVal = read.getValues();

            if (frameVal.length != 3) {// sanity check on the stub's reply
                return null;
            }

            if (frameVal[1] == 0) {
                return null;
            } else {
                return frameVal;
            }
        }
        return null;
    }

    /**
     * The index is cast to short, so only its low 16 bits are sent; 40000 goes out as -25536. The
     * same holds for the other internal RAM requests, whose first command byte is the subtype that
     * the listener later reads back from data[0] of the reply.
     */
    public ResponseGetIRByte request_irGetByte(int index) {
        CompletableFuture<ResponseGetIRByte> future = response_complete_callback(
                new CommandGetIR((byte) InternalRamCode.GET_BYTE.getValue(), (short) index));

        return complete_response(future, MSG_TIMEOUT);
    }

    public ResponseGetIRWord request_irGetWord(int index) {
        CompletableFuture<ResponseGetIRWord> future = response_complete_callback(
                new CommandGetIR((byte) InternalRamCode.GET_WORD.getValue(), (short) index));

        return complete_response(future, MSG_TIMEOUT);
    }

    public ResponseGetIRColor request_irGetColor(int index) {
        CompletableFuture<ResponseGetIRColor> future = response_complete_callback(
                new CommandGetIR((byte) InternalRamCode.GET_COLOR.getValue(), (short) index));
        return complete_response(future, MSG_TIMEOUT);
    }

    public ResponseGetIRString request_irGetString(int index) {
        CompletableFuture<ResponseGetIRString> future = response_complete_callback(
                new CommandGetIR((byte) InternalRamCode.GET_STRING.getValue(), (short) index));

        return complete_response(future, MSG_TIMEOUT);
    }

    public ResponseMemWrite request_MemWrite(int address, int[] ivalue) {
        CompletableFuture<ResponseMemWrite> future = response_complete_callback(new CommandMemWrite(address, ivalue));
        return complete_response(future, MSG_TIMEOUT);
    }

    /**
     * Wraps a single value in a one-element array and uses the array form.
     */
    public ResponseMemWrite request_MemWrite(int address, int ivalue) {
        return request_MemWrite(address, new int[] { ivalue });
    }

    /**
     * Returns true only when a reply arrives in time and validates, so false covers both a timeout
     * and a rejected request.
     */
    public boolean request_SetBreakpoint(short pageID, List<Integer> lines) {
        CompletableFuture<ResponseSetBreakpoint> future = response_complete_callback(
                new CommandSetBreakpoint(pageID, lines));

        ResponseSetBreakpoint response = complete_response(future, MSG_TIMEOUT);
        if (response != null && response.validated()) {
            return true;
        }
        return false;
    }

    /**
     * Like the other step and run requests, this only reports the stub's acknowledgement. The
     * listener builds ResponseStepInto(true) from the opcode alone, without reading any packet
     * data.
     */
    public boolean request_StepInto() {
        CompletableFuture<ResponseStepInto> future = response_complete_callback(new CommandStepInto());
        ResponseStepInto response = complete_response(future, MSG_TIMEOUT);
        if (response != null && response.validated()) {
            return true;
        }
        return false;
    }

    public boolean request_StepOver() {
        CompletableFuture<ResponseStepOver> future = response_complete_callback(new CommandStepOver());
        ResponseStepOver response = complete_response(future, MSG_TIMEOUT);
        if (response != null && response.validated()) {
            return true;
        }
        return false;
    }

    public boolean request_StepOut() {
        CompletableFuture<ResponseStepOut> future = response_complete_callback(new CommandStepOut());
        ResponseStepOut response = complete_response(future, MSG_TIMEOUT);
        if (response != null && response.validated()) {
            return true;
        }
        return false;
    }

    /**
     * The reply is matched by the listener through the RUN_TO_LINE opcode, not by the address
     * sent.
     */
    public boolean request_RunTo(int address) {
        CompletableFuture<ResponseRunToLine> future = response_complete_callback(new CommandRunTo(address));
        ResponseRunToLine response = complete_response(future, MSG_TIMEOUT);
        if (response != null && response.validated()) {
            return true;
        }
        return false;
    }

    public void request_Restart() {

    }

    /**
     * Attempt three times to unhook from the debugger
     */
    public void request_Unhook() {
        // Each send registers a null callback, which clears the listener's callback, so replies to
        // these commands and any later messages are discarded. None of the three sends waits for
        // an answer.
        request(new CommandUnhook(), null);
        request(new CommandUnhook(), null);
        request(new CommandUnhook(), null);
    }

    //endregion

    /**
     * Send the command and return a future completed by its response
     * 
     * @param command
     */
    private <C extends Command, R extends Response> CompletableFuture<R> response_complete_callback(C command) {
        // The future is handed back before any reply is read. It completes on the reply thread
        // with the next message the listener delivers, which may be null.
        CompletableFuture<R> future = new CompletableFuture<R>();
        // request registers this callback before it writes the packet, so a reply that arrives at
        // once still finds it in place.
        request(command, new ResponseCallback<R>() {

            @Override
            public void call(R r) {
                future.complete(r);
            }
        });
        return future;
    }

    /**
     * Waits up to timeoutMS and turns a timeout, a failed future or an interruption into null.
     * This way every blocking request reports failure as a null response rather than an exception.
     */
    private <R extends Response> R complete_response(CompletableFuture<R> future, long timeoutMS) {
        R response = null;
        try {
            response = future.get(timeoutMS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            response = null;
        } catch (ExecutionException e) {
            response = null;
        } catch (InterruptedException e) {
            response = null;
        }
        return response;
    }

    /**
     * Build and send the message, registering the callback for its response
     * 
     * @param cmd
     * @param callback
     */
    public <C extends Command, R extends Response> void request(C cmd, final ResponseCallback<R> callback) {

        // Collect the command and its data
        byte op = cmd.getOpCode();
        // getData may be null or empty, and then the packet carries only the opcode.
        List<Byte> data = cmd.getData();

        // Begin assembling the protocol packet
        ProtocolPacket packet = new ProtocolPacket();

        // Put the command and data into the packet
        packet.setOpCode(op);
        if (data != null && !data.isEmpty()) {
            for (Byte b : data) {
                packet.addData(b.byteValue());
            }
        }

        // Encode the packet after it's been assembled completely
        byte[] encoded = ProtocolPacket.encode(packet.createPacket());

        // Register the callback to handle the response from the command
        registerResponse(callback);

        // Send the message
        write(encoded);
    }

    // ====================================================
    // STUB Overrides
    // ====================================================

    /**
     * register a callback to the listener to be called
     * over when a response to a request happens
     */
    public abstract <R extends Response> void registerResponse(final ResponseCallback<R> callback);

    /**
     * Connect to a socket or serial port
     * 
     * @param sAddress
     */
    public abstract boolean connect(final String sAddress);

    /**
     * End the connection
     */
    public abstract void end();

    /**
     * Write out bytes through the connection
     * 
     * @param message
     */
    protected abstract void write(byte[] message);

    /**
     * Determin if connected
     */
    public abstract boolean isConnected();

    /**
     * Return the socket address/port string
     */
    public abstract String address();

}
