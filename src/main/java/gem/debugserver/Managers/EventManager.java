/*
 * Sends debug-protocol events to the connected client: stops, progress, breakpoint changes,
 * invalidations and termination. Each event is built from its arguments and passed straight to the
 * IDebugProtocolClient, so a client must be present, through the constructor or setClient, before
 * any event method runs. Capability flags start false and are set by the support methods. Progress
 * and invalidated events are sent only when their flag is true, while stopped, breakpoint and exit
 * events are always sent.
 */
package gem.debugserver.Managers;

import gem.debugserver.LOGGER;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.BreakpointEventArguments;
import org.eclipse.lsp4j.debug.InvalidatedEventArguments;
import org.eclipse.lsp4j.debug.ProgressEndEventArguments;
import org.eclipse.lsp4j.debug.ProgressStartEventArguments;
import org.eclipse.lsp4j.debug.ProgressUpdateEventArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;

public class EventManager {
    
    private IDebugProtocolClient client;
    private boolean supportsMemoryEvent = false;
    private boolean supportsInvalidatedEvent = false;
    private boolean supportsProgressReporting = false;
    private boolean supportsRunInTerminalRequest = false;
    
    /**
     * Private, so an instance can only come from the public constructor, which chains here and
     * then stores the client.
     */
    private EventManager() {}
    
    public EventManager(IDebugProtocolClient client) {
        this();
        this.client = client;
    }
    
    /**
     * Marks all threads as stopped and takes the thread id from MainThread, which therefore must
     * not be null; description and text are fixed strings, so only reason varies per call.
     */
    public void Event_Stopped(String reason, org.eclipse.lsp4j.debug.Thread MainThread) {
        LOGGER.trace("EVENT: Stopped Entry");
        StoppedEventArguments stopped_args = new StoppedEventArguments();
                stopped_args.setAllThreadsStopped(true);
                stopped_args.setDescription("description");
                stopped_args.setReason(reason);
                stopped_args.setText("text");
                stopped_args.setThreadId(MainThread.getId());
                client.stopped(stopped_args);
    }
    
    /**
     * Does nothing unless supportProgressEvent enabled progress reporting; otherwise opens a
     * non-cancellable progress at 0 percent, and later update and end calls must pass the same id
     * to refer to it.
     */
    public void Event_Progress_Start(String title, String message, String id) {
        if (supportsProgressReporting) {
            LOGGER.trace("EVENT: Progress Start");
            ProgressStartEventArguments args = new ProgressStartEventArguments();
                args.setCancellable(false);
                args.setProgressId(id);
                args.setTitle(title);
                args.setMessage(message);
                args.setPercentage(0.0);
                client.progressStart(args);
        }
    }
    
    public void Event_Progress_End(String message, String id) {
        if (supportsProgressReporting) {
            LOGGER.trace("EVENT: Progress End");
            ProgressEndEventArguments args = new ProgressEndEventArguments();
                args.setMessage(message);
                args.setProgressId(id);
                client.progressEnd(args);
        }
    }
    
    /**
     * The progress value is passed through unchanged as the percentage, so the caller decides its
     * scale.
     */
    public void Event_Progress_Update(String message, String id, Double progress) {
        if (supportsProgressReporting) {
            LOGGER.trace("EVENT: Progress Update");
            ProgressUpdateEventArguments args = new ProgressUpdateEventArguments();
                args.setMessage(message);
                args.setProgressId(id);
                args.setPercentage(progress);
                client.progressUpdate(args);
        }
    }
    
    /**
     * The three breakpoint events differ only in their reason string: "changed" here, "new" for
     * add and "removed" for remove.
     */
    public void Event_Breakpoint_Changed(Breakpoint point) {
        LOGGER.trace("EVENT: breakpoint change");
        BreakpointEventArguments beArgs = new BreakpointEventArguments();
        beArgs.setBreakpoint(point);
        beArgs.setReason("changed");
        client.breakpoint(beArgs);
    }
    
    public void Event_Breakpoint_Add(Breakpoint point) {
        LOGGER.trace("EVENT: breakpoint add");
        BreakpointEventArguments beArgs = new BreakpointEventArguments();
                beArgs.setBreakpoint(point);
                beArgs.setReason("new");
                client.breakpoint(beArgs);
    }
    
    public void Event_Breakpoint_Remove(Breakpoint point) {
        LOGGER.trace("EVENT: breakpoint remove");
        BreakpointEventArguments beArgs = new BreakpointEventArguments();
                beArgs.setBreakpoint(point);
                beArgs.setReason("removed");
                client.breakpoint(beArgs);
    }
    
    /**
     * Replaces the client for every later event, including progress sequences already started on
     * the old one.
     */
    public void setClient(IDebugProtocolClient client) {
        this.client = client;
    }

    /**
     * Sent only when supportInvalidateEvent enabled it; the areas, frame id and thread id go to
     * the client as given, nulls included.
     */
    public void Event_Invalidate(String[] areas, Integer frameId, Integer threadID) {
        if (supportsInvalidatedEvent) {
            LOGGER.trace("EVENT: Invalidated");
            InvalidatedEventArguments args = new InvalidatedEventArguments();
            args.setAreas(areas);
            args.setThreadId(threadID);
            args.setStackFrameId(frameId);
            client.invalidated(args);
        }
    }
    
    /**
     * A nonzero code is only logged; the terminated event goes out either way and carries no exit
     * code, so the client cannot tell a failing run from a clean one.
     */
    public void Event_Exit(int error_code) {
        if (error_code != 0) {
            LOGGER.error("Player error code: "+ error_code);
        }
        client.terminated(new TerminatedEventArguments());
    }

    /**
     * Each support setter maps a null Boolean to false, so the primitive flag is never unboxed
     * from null.
     */
    public void supportMemoryEvent(Boolean supportsMemoryEvent) {
        if (supportsMemoryEvent == null) {
            this.supportsMemoryEvent = false;
        } else {
            this.supportsMemoryEvent = supportsMemoryEvent;
        }
    }

    /**
     * Gates Event_Invalidate.
     */
    public void supportInvalidateEvent(Boolean supportsInvalidatedEvent) {
        if (supportsInvalidatedEvent == null) {
            this.supportsInvalidatedEvent = false;
        } else {
            this.supportsInvalidatedEvent = supportsInvalidatedEvent;
        }
    }

    /**
     * Gates all three progress events: start, update and end.
     */
    public void supportProgressEvent(Boolean supportsProgressReporting) {
        if (supportsProgressReporting == null) {
            this.supportsProgressReporting = false;
        } else {
            this.supportsProgressReporting = supportsProgressReporting;
        }
    }

    public void supportRunInTerminalRequest(Boolean supportsRunInTerminalRequest) {
        if (supportsRunInTerminalRequest == null) {
            this.supportsRunInTerminalRequest = false;
        } else {
            this.supportsRunInTerminalRequest = supportsRunInTerminalRequest;
        }
    }

}
