package gem.debugserver.Managers;

import gem.debugserver.LOGGER;
import gem.debugserver.Stub.StubConnection;
import gem.debugserver.data.GemPageData;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceBreakpoint;

public class BreakpointManager {

    /**
     * Returns null when the page has no ID; otherwise returns one response per requested
     * breakpoint, in request order, with unverified ones included.
     */
    public List<Breakpoint> setBreakpoints(
            SourceBreakpoint[] breakpoints, 
            Source source, 
            GemPageData page, 
            StubConnection stub) {

        // initial data
        Integer ID = page.getID();

        if (ID == null) {
            return null;
        }
        
        List<Integer> verified_lines = new ArrayList<Integer>();
        List<Breakpoint> client_response = new ArrayList<Breakpoint>();

        for (SourceBreakpoint sPoint : breakpoints) {
            // convert it to the client's request to an internal breakpoint
            Breakpoint b = convertBreakpoint(sPoint, source);
            // check to see if that breakpoint is breakable code
            int gsf_line = b.getLine();
            // A null result means the GSF line has no PAWN line, and the breakpoint is reported
            // back still unverified.
            Integer pawn_line = page.gsf2PawnLine(gsf_line);
            // PAWN line numbers trump GSF line numbers
            if (pawn_line != null) {
                b = verify(b, pawn_line, page);
                // adjust line numbers for indexes; line_param uses 0 index
                if (b.isVerified()) {
                    // The player takes zero-based lines, so PAWN line 12 is sent as 11.
                    verified_lines.add(pawn_line - 1);
                }
            }
            client_response.add(b);
        }
        // Send request to player
        if (!stub.request_SetBreakpoint(ID.shortValue(), verified_lines)) {
            LOGGER.error("Could not set breakpoints on:" + page.getName() + " lines: " + verified_lines.toString());
            // The player holds none of them, so none is reported as verified
            client_response.forEach(b -> b.setVerified(false));
        }
        return client_response;
    }
    
    private Breakpoint convertBreakpoint(SourceBreakpoint sPoint, Source source) {
        Integer line = sPoint.getLine();
        Integer column = sPoint.getColumn();
        String name = source.getName();
        // The ID is derived from line, column and source name, so asking again for the same spot
        // gives the same ID.
        int brk_id = Objects.hash(line, column, name);
        Breakpoint b = new Breakpoint();
        b.setLine(line);
        b.setColumn(column);
        b.setSource(source);
        b.setId(brk_id);
        b.setVerified(false);
        return b;
    }

    /**
     * This method takes in a breakpoint and searches through the page's AMX line
     * table to determine if a break is possible at the line requested
     *
     * @param point the breakpoint being searched
     * @param line line number to break at
     * @param page page data holding the AMX line table
     * @return the updated Breakpoint
     */
    private Breakpoint verify(Breakpoint point, int line, GemPageData page) {
        String message = "Breakpoint at line "
                + Integer.toString(line)
                + " is not at a breakable statement.";
        boolean verified = false;

        if (page != null) {
            // Null entries in the line table are skipped.
            for (Integer amxline : page.line_table) {

                if (amxline == null) {
                    continue;
                }

                if (line == amxline) {
                    verified = true;
                    break;
                }
                // the AMX line numbers is sorted
                if (line < amxline) {
                    break;
                }
            }
        } else {
            message = "Could not find AMX file."; 
        }
        
        // Finally we update and return the breakpoint
        point.setVerified(verified);
        if (!verified) {
            point.setMessage(message);
        }

        return point;
    }
}
