package gem.debugserver.Managers;

import gem.debugserver.AMX.AMX_DATA;
import gem.debugserver.StoppedState;
import gem.debugserver.Stub.StubConnection;
import gem.debugserver.data.GemPageData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackFrameFormat;
import org.eclipse.lsp4j.debug.StackFramePresentationHint;

/**
 * The frame ID counter is static, so IDs keep rising across stops and instances and are never
 * reused.
 */
public class StackManager {
    private static int _frame_id = 0;

    private StackFrameFormat _format = null;
    private Map<Integer, StackFrame> callstack = new HashMap<>();
    // store the current StoppedStates associated to a StackFrame
    public static Map<Integer, StoppedState> callstackStoppedStates = new HashMap<>();


    /*
        This method builds the callstack.
        The callstack is a list of StackFrames.
        Side effect:
            Adds StackFrames to the local callstack
                This can be called later to get infomation about a frame
            Clears out the callstackStoppedStates map
    */
    public List<StackFrame> buildCallstack(StoppedState stoppedState, AMX_DATA data, StackFrameFormat format, StubConnection stub, Map<String, GemPageData> map_pages) {
        List<StackFrame> stackframes = new ArrayList<>();
        // Assigning a new map, rather than clearing the old one, drops the states left from the
        // previous stop.
        callstackStoppedStates = new HashMap<>();
        
        // A null format keeps the last format that was set.
        if (format != null) {
            _format = format;
        }

        String name = data.getFuncName(stoppedState.cip);
        int line = stoppedState.gsf_line;
        int cip = stoppedState.cip;
        Source source = stoppedState.source;

        StackFrame frame = formatFrame(name, line, cip, source);
        stackframes.add(frame);
        callstack.put(frame.getId(), frame);

        // A null result from ReadPreviousFrame marks the entry point, where the walk ends.
        int[] prevFrm = stub.ReadPreviousFrame(stoppedState.frm);
        callstackStoppedStates.put(frame.getId(), stoppedState);

        // if prevFrm is null then assume you're back at the entry point... so we don't add it.
        while (prevFrm != null) {
            // A frame record needs three values, read here as index 1 for frm and index 2 for cip.
            // If a record has any other length, prevFrm is never advanced, so the loop never ends.
            if (prevFrm.length == 3) {
                // map_pages is passed in so that page data already gathered can be reused
                // when resolving the previous frame.
                StoppedState frameState = new StoppedState();
                // The page index, stack and heap come from the current stop; only cip and frm
                // change from one frame to the next.
                frameState.updateStoppedState(stoppedState.pageIndex, prevFrm[2], prevFrm[1], stoppedState.stk, stoppedState.hea, data, map_pages);

                StackFrame prevframe = formatFrame(data.getFuncName(frameState.cip), frameState.gsf_line, prevFrm[2], frameState.source);
                stackframes.add(prevframe);
                callstack.put(prevframe.getId(), prevframe);

                prevFrm = stub.ReadPreviousFrame(frameState.frm);
                callstackStoppedStates.put(prevframe.getId(), frameState);
            }
        }
        return stackframes;
    }

    private StackFrame formatFrame(String name, int line, int cip, Source source) {
        StackFrame frame = new StackFrame();
        frame.setLine(line);
        frame.setColumn(0);
        frame.setName(name);
        frame.setId(_frame_id++);
        frame.setInstructionPointerReference(Integer.toHexString(cip));
        frame.setPresentationHint(StackFramePresentationHint.NORMAL);
        frame.setSource(source);
        return frame;
    }

    /**
     * This returns the next ID to be handed out, not the last one used; for example, after frames
     * 0 to 2 it returns 3.
     */
    public static int getNextFrameID() {
        return _frame_id;
    }

    public StackFrame getStackFrame(Integer frame_id) {
        return callstack.get(frame_id);
    }

    /**
     * Creates a default format if none has been supplied yet, so the hex setting is not lost.
     */
    public void setHex(boolean b) {
        if (_format == null) {
            _format = new StackFrameFormat();
        }
        _format.setHex(b);
    }

}
