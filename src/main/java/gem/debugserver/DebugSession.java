/*
 * Connects a Debug Adapter Protocol client to a GEMscript target reached through a stub link,
 * either a socket when gemplayer is set or a serial port otherwise. loadWorkspace reads the
 * compiled page list and the AMX files into maps keyed by page name and page index, and
 * breakpoints, stack frames and stop lookups consult those maps. After openPort and connect, run,
 * step and pause send their stub requests with a callback that turns register replies into the
 * shared StoppedState and sends a stopped event. Requests that talk to the stub, such as
 * variables, evaluate, memory reads and breakpoints, register the breakpoint listener again
 * afterwards so a later stop is still reported. Values written to variables and evaluate
 * expressions are parsed with regular expressions into cell arrays or into name and index parts.
 */
package gem.debugserver;

import gem.debugserver.AMX.AMX_DATA;
import gem.debugserver.AMX.AMX_DBG_FILE;
import gem.debugserver.Managers.BreakpointManager;
import gem.debugserver.Managers.EventManager;
import gem.debugserver.Managers.ScopeManager;
import gem.debugserver.Managers.StackManager;
import gem.debugserver.Managers.VariableManager;
import gem.debugserver.Stub.ResponseCallback;
import gem.debugserver.Stub.StubConnection;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseGetIRByte;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseGetIRColor;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseGetIRString;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseGetIRWord;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemRead;
import gem.debugserver.Stub.StubProtocol.Responses.ResponsePause;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseRegisters;
import gem.debugserver.Stub.StubSerial;
import gem.debugserver.Stub.StubSocket;
import gem.debugserver.data.GemPageData;
import gem.debugserver.data.GemVariable;
import gem.debugserver.data.JSON.GemJSONReader;
import gem.debugserver.data.JSON.GemPage;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.EvaluateResponse;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.ReadMemoryResponse;
import org.eclipse.lsp4j.debug.Scope;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceBreakpoint;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackFrameFormat;
import org.eclipse.lsp4j.debug.ValueFormat;
import org.eclipse.lsp4j.debug.Variable;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;

public class DebugSession {
	// GEMscript Paths/Files
	private Map<String, GemPageData> map_pages = new HashMap<String, GemPageData>();
	/**
	 * Holds only pages that have both loadable AMX data and a page index. Stack, scope and stop
	 * lookups all use the current stop's page index as the key.
	 */
	private Map<Integer, AMX_DATA> map_amx = new HashMap<Integer, AMX_DATA>();
	/**
	 * Written together with map_amx, so both maps hold the same set of page indices.
	 */
	private Map<Integer, String> map_page_name = new HashMap<Integer, String>();
	
	// Current Stopped state
	private StoppedState stoppedState = new StoppedState();
	private VariableManager variableManager;
	private ScopeManager scopeManager;
	private StackManager stackManager;
	private EventManager eventManager;
	private BreakpointManager breakpointManager;

	/**
	 * Stays null until openPort. run, the step methods, pause and listen_for_breakpoints use it
	 * without a null check, while disconnect and kill do check for null.
	 */
	private StubConnection stub;
	/**
	 * Read only by openPort to choose between socket and serial, so it must be set before the port
	 * is opened.
	 */
	private boolean gemplayer = false;
	// Needed for stack traces
	private final org.eclipse.lsp4j.debug.Thread mainThread = new org.eclipse.lsp4j.debug.Thread();
	/**
	 * Stays null until setProjectCrc is called. While it is null, compareCRC fails and connect
	 * refuses the target.
	 */
	private Integer proj_crc = null;
	private boolean active;
	
	/**
	 * Creates every manager except the event manager, which needs a client and is created by the
	 * public constructor.
	 */
	private DebugSession() {
		this.mainThread.setId(0);
		this.mainThread.setName("GEMscript");
		
		this.breakpointManager = new BreakpointManager();
		this.variableManager = new VariableManager();
		this.scopeManager = new ScopeManager();
		this.stackManager = new StackManager();
		this.active = false;
	}
	
	public DebugSession(IDebugProtocolClient client) {
		this();
		
		this.eventManager = new EventManager(client);
	}
	
	public void setGemplayer(boolean player) {
		this.gemplayer = player;
	}

	public void setClient(IDebugProtocolClient client) {
		this.eventManager.setClient(client);
	}
	
	/**
	 * Replaces any earlier stub. The result of connect becomes the session's active flag.
	 */
	public boolean openPort(String port) {
		if(this.gemplayer) {
			this.stub = new StubSocket();
			this.active = this.stub.connect(port);
		} else {
			this.stub = new StubSerial();
			this.active = this.stub.connect(port);
		}
		return this.active;
	}
	
	/**
	 * Sends one attach, then retries while the reply is null; count reaches 4 after three retries,
	 * so there are at most four attempts in all before it gives up.
	 */
	public boolean connect() {
		int count = 1;
		Integer stub_crc = this.stub.request_Attach();
		while(stub_crc == null) {
			if(count > 3) {
				LOGGER.error("ERROR: Failed to communicate to debug target.");
				return false;
			}
			stub_crc = this.stub.request_Attach();
			count++;
		}

		// The target's CRC must equal the one set through setProjectCrc, otherwise the compiled
		// debug data would not match the running code.
		if(!this.compareCRC(stub_crc)) {
			LOGGER.error("ERROR: Compiled project CRC does not match project running on debug target: " + Integer.toHexString(stub_crc) + " :: " + (this.proj_crc == null ? "null" : Integer.toHexString(this.proj_crc)));
			return false;
		}
		
		// Parse REGISTERS and find valid breakpoint
		
		count = 1;
		ResponseRegisters response = null;
		// The post-increment check allows exactly three register requests, for count values 1, 2
		// and 3.
		while(count++ <= 3) {
			response = this.stub.request_CommonRegisters();
			if(response != null && response.validated()) {
				break;
			}
		}
		if(response == null || !response.validated()) {
			// Couldn't get registers from target; keep listening for a stop
			this.listen_for_breakpoints();
		} else {
			// updateStoppedState also returns false when every register is zero, after it has sent
			// an exit event, so connect then reports failure.
			if(!this.updateStoppedState(response)) {
				LOGGER.error("Failed to parse register response...");
				return false;
			}
			
			// Goto: Start of script
			this.eventManager.Event_Stopped("entry", this.mainThread);
		}
		
		return true;
	}
	
	/**
	 * proj_crc is unboxed for the comparison. The null check comes first, so an unset CRC gives
	 * false.
	 */
	private boolean compareCRC(int stub_crc) {
		if(this.proj_crc != null && this.proj_crc == stub_crc) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Unhook is sent only over a live link. The stub is always ended and the session marked
	 * inactive.
	 */
	public void disconnect() {
		if(this.stub != null) {
			if(this.stub.isConnected()) {
				this.stub.request_Unhook();
			}
			this.stub.end();
		}
		this.active = false;
	}
	
	/**
	 * Resumes the target. The callback runs when the target next reports registers and sends a
	 * stopped event with reason "breakpoint".
	 */
	public void run() {
		this.stub.request_Continue(continue_callback("breakpoint"));
	}
	
	/**
	 * The step request only arms the step, and the continue then resumes the target. If arming
	 * fails, nothing is resumed and no event is sent.
	 */
	public void stepOver() {
		if(this.stub.request_StepOver()) {
			this.stub.request_Continue(continue_callback("step"));
		}
	}
	
	public void stepInto() {
		if(this.stub.request_StepInto()) {
			this.stub.request_Continue(continue_callback("step"));
		}
	}
	
	public void stepOut() {
		if(this.stub.request_StepOut()) {
			this.stub.request_Continue(continue_callback("step"));
		}
	}
	
	/**
	 * A stopped reply carries the registers, and they are packed in the same order
	 * updateStoppedState expects. Any other reply means the target is still running, so the code
	 * waits for an asynchronous stop.
	 */
	public void pause() {
		ResponsePause response = this.stub.request_Pause();
		if(response != null && response.validated()) {
			if(response.isStopped()) {
				int[] regs = new int[]{response.getPageIndex(), response.getCIP(), response.getFRM(), response.getSTK(), response.getHEA()};
				if(this.updateStoppedState(regs)) {
					this.eventManager.Event_Stopped("pause",this.mainThread);
				} else {
					LOGGER.error("Failed to pause...");
				}
			} else {
				this.listen_for_breakpoints();
			}
		} else {
			this.listen_for_breakpoints();
		}
	}
	
	/**
	 * Works in two passes. initGemPage needs every AMX entry loaded first, because one multi-page
	 * source can draw on several page indices.
	 */
	public boolean loadWorkspace(Path workspace, Path output) {
		GemJSONReader reader = new GemJSONReader(output);
		if(!reader.isRead()) {
			return false;
		}
		
		for(GemPage page : reader.getPages()) {
			GemPageData page_data = parseGemPage(page, workspace, output);
			AMX_DATA amx_data = parseAMXPage(page, workspace, output);
			String name = page.getName();
			Integer page_index = page.getIndex();
			// A page whose .p file is missing is left out of map_pages, but its AMX data is still
			// stored by index below.
			if(page_data != null) {
				this.map_pages.put(name, page_data);
			} 
			if(amx_data != null && page_index != null) {
				this.map_amx.put(page_index, amx_data);
				this.map_page_name.put(page_index, name);
			}
		}
		
		for(GemPageData page : this.map_pages.values()) {
			this.initGemPage(page);
		}
		
		return true;
	}
	
	/**
	 * A page with no minimum index maps to the single AMX at its own index. Otherwise the lines
	 * from every index from min to max inclusive are merged, so min 2 and max 4 reads indices 2, 3
	 * and 4.
	 */
	private void initGemPage(GemPageData page) {
		Integer index = page.getIndex();
		Integer min = page.getMinIndex();
		Integer max = page.getMaxIndex();
		Set<Integer> verified;
		if(min == null) {
			// Standard 1:1 Page file
			AMX_DATA data = this.map_amx.get(index);
			verified = page.build_breakpoint_table(data);
		} else {
			// Multi-page
			verified = new TreeSet<>();
			for(int i = min; i <= max; i++) {
				AMX_DATA d = this.map_amx.get(i);
				verified.addAll(page.build_breakpoint_table(d));
			}
		}
		// Stores the merged set returned by build_breakpoint_table as the page's line table.
		page.line_table = verified;
	}
	
	/**
	 * Returns null when the path is absent, the file does not exist, the header could not be read
	 * or an IOException occurs. Callers then skip the AMX part of the page.
	 */
	private AMX_DATA parseAMXPage(GemPage page, Path workspace, Path output) {
		Path amx_path = page.getAMXPath();
		AMX_DATA data = null;
		if(amx_path == null || !Files.exists(amx_path)) {
			return data;
		}
		try {
			data = new AMX_DATA(amx_path);
			if(data.amx_header == null) {
				return null;
			}
		} catch(IOException ioe) {
			LOGGER.error(ioe.getMessage());
			return null;
		}
		return data;
	}
	
	/**
	 * Uses the single-index constructor when the page has an index and the min/max form otherwise.
	 * For a page named Main, the line lookup is built from output/Main.p.
	 */
	private GemPageData parseGemPage(GemPage page, Path workspace, Path output) {
		GemPageData pageData = null;
		String name = page.getName();
		Integer page_id = page.getID();
		Integer page_index = page.getIndex();
		
		Integer min_index = page.getPageMin();
		Integer max_index = page.getPageMax();
		
		if(page_index != null) {
			pageData = new GemPageData(name, workspace, page_id, page_index);
		} else {
			pageData = new GemPageData(name, workspace, page_id, min_index, max_index);
		}
		
		Path pawn_path = output.resolve(name + ".p");
		if(!Files.exists(pawn_path)) {
			LOGGER.error("Invalid path: " + pawn_path.toString());
			return null;
		}
		
		pageData.createLineLookup(pawn_path.toString());
		
		return pageData;
	}
	
	// Handle Breakpoints separately.... - They can be performed before launch
	public Breakpoint[] setBreakpoints(SourceBreakpoint[] breakpoints, Source source) {
		// Can run before launch. The client's source name loses its extension, so "Main.gsf" looks
		// up page "Main". An unknown page returns null.
		if(source == null) {
			return null;
		}
		String name = source.getName() == null ? null : removeExtension(source.getName());
		if(name == null || name == "") {
			return null;
		}
		GemPageData page = this.map_pages.get(name);
		if(page == null) {
			return null;
		}
		
		List<Breakpoint> response = this.breakpointManager.setBreakpoints(breakpoints,source,page,this.stub);
		// The breakpoint manager may have used the stub, so the stop listener is registered again.
		this.listen_for_breakpoints();
		
		if(response == null) {
			return null;
		} else {
			return response.toArray(new Breakpoint[0]);
		}
	}
	
	public org.eclipse.lsp4j.debug.Thread[] getThreads() {
		return new org.eclipse.lsp4j.debug.Thread[] { this.mainThread };
	}

	/**
	 * Builds frames only when AMX data exists for the page of the current stop, and returns null
	 * otherwise.
	 */
	public StackFrame[] getStackFrames(Integer startFrame, Integer levels, StackFrameFormat format){
		// [{id: num, name: (function name), source: {path:(), name:()}, line: num, column: 0, (opt) moduleId, (opt)presentationHint}, ... ]
		
		// Get top file, breakpoint from stopped state and current page index.  Traverse call stack - pop off file/listing pairs as needed
		
		Integer pageindex = this.stoppedState.pageIndex;
		AMX_DATA data = this.map_amx.get(pageindex);
		
		if(data == null) {
			return null;
		}
		
		// The frames come from the same stackManager that getScopes later asks for frame ids.
		List<StackFrame> stackframes = this.stackManager.buildCallstack(this.stoppedState, data, format, this.stub, this.map_pages);
		
		return stackframes.toArray(new StackFrame[0]);
	}
	
	/**
	 * Variables for the frame are built against the AMX of the current stop's page, whichever
	 * frame is chosen.
	 */
	public Scope[] getScopes(int frameId) {
		// [{name: (), presentationHint: (), variableReference: int, namedVariables: int, indexedVariables: int, expensive:bool, source: rawSource, line: int, column: 0, endLine: int, endColumn: int}, ... ]
		
		Integer pageindex = this.stoppedState.pageIndex;
		AMX_DATA data = this.map_amx.get(pageindex);
		
		StackFrame frame = this.stackManager.getStackFrame(frameId);
		
		if(frame == null) {
			return null;
		}
		
		List<Scope> scopes = this.scopeManager.buildScopes(frame);
		// Get Stoppedstate for given stackFrame
		StoppedState frameState = StackManager.callstackStoppedStates.get(frameId);
		if(frameState != null && data != null) {
			this.variableManager.buildVariables(frameState, data);
		}
		
		return scopes.toArray(new Scope[0]);
	}
	
	/**
	 * Reads values from the target and then registers the stop listener again, because the read
	 * used the stub.
	 */
	public Variable[] getVariables(int variablesReference, Integer start, Integer count) {
		// Update with child variables
		// [{name: (), value: (), type:(), variablesReference:, presentationHint:, evaluateName:, namedVariables:, indexedVariables:}, ...]

		List<Variable> variables = this.variableManager.readVariables(variablesReference,this.stub);
		
		this.listen_for_breakpoints();
		
		return variables.toArray(new Variable[0]);
	}

	/**
	 * Checks every variable in the reference, so when two share a name, the last one wins. It
	 * returns null if the reference is empty, the name is unknown or the value does not parse.
	 */
	public GemVariable setVariable(int variablesReference, String value, String name) {
		List<GemVariable> vars = this.variableManager.getVariables(variablesReference);
		if(vars == null || vars.isEmpty()) {
			return null;
		}
		GemVariable setVar = null;
		for(GemVariable var : vars) {
			if(Objects.equals(name, var.getName())) {
				setVar = var;
			}
		}
		if(setVar == null) {
			return null;
		}
		
		int[] data = this.parseWriteVal(setVar, value);
		if(data == null) {
			return null;
		}
		
		setVar = this.variableManager.setVariable(setVar, data, this.stub);
		
		this.listen_for_breakpoints();
		
		return setVar;
	}
	
	/**
	 * The alternatives are anchored and tried in order, and only the first match fills its group.
	 * "42" fills group 1, ".5f" group 2, "0b101" group 3, "0x1F" group 4 and "True" group 5. Any
	 * other line of printable characters falls to group 6.
	 */
	private final String writeInput = "^(\\d+)$|"						// 1:decimal
									+ "^(\\d*\\.\\d+f?)$|"				// 2:float
									+ "^(?>0b([10]+))$|"				// 3:binary
									+ "^(?>0x([0-9a-fA-F]+))$|"			// 4:hex
									+ "^([tT]rue|[fF]alse)$|"			// 5:bool
									+ "^([\\S ]+)$";					// 6:string
	// Escape sequences: named character, decimal code or hex code
	private final String escape = "\\\\(?>([abefnrtv\\\\'\"%])|(\\d+)|x([0-9a-fA-F]+))";
	private final Pattern writePattern = Pattern.compile(writeInput);
	private final Pattern escapePattern = Pattern.compile(escape);
	
	/**
	 * Converts the input according to the variable's declared type. cell accepts decimal, binary
	 * or hex, Float accepts decimal or float, bool accepts true or false, and String takes the raw
	 * text. Any other type gives null.
	 */
	private int[] parseWriteVal(GemVariable variable, String value) {
		int[] data = null;
		// Determine Type
		String type = variable.getType();
		Matcher match = this.writePattern.matcher(value);
		if(!match.matches()) {
			LOGGER.error("Write Variable Error: Input value is not a valid match.");
			return null;
		}
		String gDec, gFlt, gBin, gHex, gBol;
		gDec = match.group(1);
		gFlt = match.group(2);
		gBin = match.group(3);
		gHex = match.group(4);
		gBol = match.group(5);
		
		switch(type) {
		case "cell":
			if(gDec == null && gBin == null && gHex == null) {
				LOGGER.error("Write Variable Error: Input type does not match target of type Integer");
				return null;
			}
			break;
		case "Float":
			if(gFlt == null && gDec == null) {
				LOGGER.error("Write Variable Error: Input type does not match target of type Float");
				return null;
			}
			// Moves a plain decimal into the float slot, so "2" for a Float becomes the IEEE bits
			// of 2.0 and not the integer 2.
			if(gDec != null) {
				gFlt = gDec;
				gDec = null;
			}
			break;
		case "bool":
			if(gBol == null) {
				LOGGER.error("Write Variable Error: Input type does not match target of type Boolean");
				return null;
			}
			// bool is handled here and returns at once. "True" and "TRUE"-like case variants
			// allowed by the pattern give 1, and "false" gives 0.
			data = new int[1];
			if(gBol.equalsIgnoreCase("true")) {
				data[0] = 1;
			} else {
				data[0] = 0;
			}
			return data;
		case "String":
			try {
				// Pack the UTF-8 bytes big-endian into the variable's cells
				byte[] bString = value.getBytes(StandardCharsets.UTF_8);
				// The buffer is the variable's cells times four bytes. For 3 cells, "hello" fills
				// 5 of 12 bytes and the rest stays zero; text longer than the capacity overflows
				// and is caught, so the method returns null.
				int capacity = variable.getCellCount() * 4;
				ByteBuffer byteBuffer = ByteBuffer.allocate(capacity);
				byteBuffer.put(bString);
				// put left the position at the end of the text, and asIntBuffer views from the
				// current position, so rewinding is needed to take every cell from byte 0.
				byteBuffer.rewind();
				IntBuffer intBuffer = byteBuffer.order(ByteOrder.BIG_ENDIAN).asIntBuffer();
				
				data = new int[capacity/4];
				intBuffer.get(data);
			} catch (Exception e) {
				LOGGER.error("Write Variable Error: Could not convert input to string format.");
				return null;
			}
			return data;
		default:
			LOGGER.error("Write Variable Error: Target type not supported...");
			return null;
		}
		
		// Each branch yields exactly one cell. parseInt is signed, so "4294967295", "0xFFFFFFFF"
		// or 32 binary ones throw NumberFormatException and give null.
		try {
			if(gDec != null) {
				int int_out = Integer.parseInt(gDec, 10);
				data = new int[]{ int_out };
			} else if(gFlt != null) {
				// Float.valueOf accepts the optional trailing f that the pattern allows, so "1.5f"
				// parses.
				float fvalue = Float.valueOf(gFlt);
				int float_out = Float.floatToIntBits(fvalue);
				data = new int[]{ float_out };
			} else if(gBin != null) {
				int bin_out = Integer.parseInt(gBin, 2);
				data = new int[]{ bin_out };
			} else if(gHex != null) {
				int hex_out = Integer.parseInt(gHex, 16);
				data = new int[]{ hex_out };
			}
		} catch (NumberFormatException ne) {
			LOGGER.error("Write Variable Error: Could not convert input to integer format.");
			return null;
		}
		
		
		return data;
	}
	
	/**
	 * Arms a one-off handler for an unsolicited register report, so a later stop is reported with
	 * reason "breakpoint".
	 */
	private void listen_for_breakpoints() {
		this.stub.registerResponse(continue_callback("breakpoint"));
	}
	
	/**
	 * Removes only the last dot and what follows it: "a.b.gsf" becomes "a.b", and a name with no
	 * dot is returned unchanged.
	 */
	public static String removeExtension(String filename) {
	    return filename.replaceFirst("[.][^.]+$", "");
	}
	
	/**
	 * Expects exactly five registers, in the order pageIndex, cip, frm, stk, hea. It returns true
	 * only when the stop maps to a known page and line, and a false result keeps callers from
	 * sending a stopped event.
	 */
	public boolean updateStoppedState(int[] regs) {
		if(regs.length != 5) {
			return false;
		}
		
		this.stoppedState.cip = regs[1];
		this.stoppedState.pageIndex = regs[0];
		this.stoppedState.frm = regs[2];
		this.stoppedState.stk = regs[3];
		this.stoppedState.hea = regs[4];
		if(stoppedState.cip == 0 && stoppedState.frm == 0 && stoppedState.stk == 0 && stoppedState.hea == 0) {
			// All registers zero: program has terminated, page index carries the exit code
			int error_code = this.stoppedState.pageIndex;
			this.eventManager.Event_Exit(error_code);
			return false;
		}
		
		// Lookup address
		AMX_DATA data = this.map_amx.get(this.stoppedState.pageIndex);
		if(data == null) {
			LOGGER.error("Failed to get AMX file at index: " + Integer.toString(this.stoppedState.pageIndex));
			this.stoppedState.gsf_line = 0;
			return false;
		}
		else {
			// Relies on the debug file entries being in ascending address order. It picks the last
			// entry whose address is at or below cip; with addresses 0, 100 and 250 and a cip of
			// 180, the entry at 100 is chosen, and the first entry is used if cip lies below all
			// of them.
			List<AMX_DBG_FILE> files = data.dbg_file_table;
			String name = "";
			if(files != null && !files.isEmpty()) {
				// Find nearest file address at or below cip
				AMX_DBG_FILE match = files.get(0);
				AMX_DBG_FILE file;
				for(int i = 1; i < files.size(); i++) {
					file = files.get(i);
					if(this.stoppedState.cip < file.address) {
						break;
					} else {
						match = file;
					}
				}
				// Select matching page
				Path match_path;
				try {
					// A debug file name that is not a valid path makes the stop unresolvable.
					match_path = Paths.get(match.name);
				} catch(InvalidPathException i) {
					return false;
				}
				// Drops the directory and extension, so a debug entry for dir/Main.p is matched to
				// page "Main".
				name = removeExtension(match_path.getFileName().toString());
				// Find Associated GemPageData with match.name file
				GemPageData page = this.map_pages.get(name);
				if(page == null) {
					return false;
				}
				// Get Source
				this.stoppedState.source = page.getSource();
				
				// Select matching line data
				int pawnLine = data.getLine(this.stoppedState.cip);
				this.stoppedState.gsf_line = page.pawn2gsfLine(pawnLine);
				return true;
			}
		}
		// Reached when the AMX file has no file table. The source and line are not updated then.
		return false;
	}
	
	/**
	 * Requests fresh registers. A null reply gives false.
	 */
	public boolean updateStoppedState() {
		ResponseRegisters response = this.stub.request_CommonRegisters();
		return this.updateStoppedState(response);
	}
	
	public boolean updateStoppedState(ResponseRegisters response) {
		if(response == null) {
			return false;
		}
		int[] regs = {response.getPageIndex(), response.getCIP(), response.getFRM(), response.getSTK(), response.getHEA()};
		
		return this.updateStoppedState(regs);
	}
	
	/**
	 * Captures the stop reason for the event. When parsing fails, only an error is logged and no
	 * stopped event is sent; the exit case has already sent its own event inside
	 * updateStoppedState.
	 */
	private ResponseCallback<ResponseRegisters> continue_callback(String stopped_reason){
		return new ResponseCallback<ResponseRegisters>() {
			@Override
			public void call(ResponseRegisters r) {
				if(updateStoppedState(r)) {
					eventManager.Event_Stopped(stopped_reason,mainThread);
				} else {
					LOGGER.error("Failed to parse register response on callback...");
				}
			}
		};
	}
	
	/**
	 * Reads count bytes from the target, starting offset bytes after the decimal address in
	 * memoryReference; the cells come back little-endian, as the target stores them.
	 */
	public ReadMemoryResponse readMemory(String memoryReference, Integer offset, int count) {
		// A null offset counts as zero. The memory reference must be a decimal integer, or
		// parseInt throws.
		ReadMemoryResponse response = new ReadMemoryResponse();
		int address = Integer.parseInt(memoryReference) + (offset == null ? 0 : offset);
		response.setAddress(Integer.toString(address));
		// Rounds the byte count up to whole cells, so 10 bytes asks for (10+3)/4 = 3 cells, which
		// is 12 bytes.
		ResponseMemRead read = this.stub.request_MemRead(address, (count + 3) / 4);
		this.listen_for_breakpoints();
		if(read == null || !read.validated()) {
			// A failed read reports every requested byte as unreadable and returns no data.
			response.setUnreadableBytes(count);
			return response;
		}
		// The reply's first value is the address, the cells follow
		int[] values = read.getValues();
		ByteBuffer bytes = ByteBuffer.allocate((values.length - 1) * 4).order(ByteOrder.LITTLE_ENDIAN);
		for(int i = 1; i < values.length; i++) {
			bytes.putInt(values[i]);
		}
		// Trims the padding from the last cell, or keeps fewer bytes if the reply held fewer cells
		// than requested.
		byte[] data = Arrays.copyOf(bytes.array(), Math.min(count, bytes.capacity()));
		response.setData(Base64.getEncoder().encodeToString(data));
		return response;
	}
	
	/**
	 * Changes how values are formatted and then invalidates the client's variables view, so the
	 * client asks for the variables again with the new format. The two setters below follow the
	 * same pattern.
	 */
	public void setHex(boolean b) {
		this.variableManager.setHex(b);
		String[] invalid_areas = new String[] { "variables" };
		this.eventManager.Event_Invalidate(invalid_areas, null, this.mainThread.getId());
	}

	public void setDecimal(boolean b) {
		this.variableManager.setDecimal(b);
		String[] invalid_areas = new String[] { "variables" };
		this.eventManager.Event_Invalidate(invalid_areas, null, this.mainThread.getId());
	}
	
	public void setBinary(boolean b) {
		this.variableManager.setBinary(b);
		String[] invalid_areas = new String[] { "variables" };
		this.eventManager.Event_Invalidate(invalid_areas, null, this.mainThread.getId());
	}	

	public void varFormatHex(Integer varRef, String name) {
	}
	
	public void varFormatDec(Integer varRef, String name) {
	}

	public void varFormatBin(Integer varRef, String name) {
	}
	
	/**
	 * Passes the client's optional capability flags on to the event manager, which uses them to
	 * decide which events it may send.
	 */
	public void setSupports(InitializeRequestArguments args) {
		this.eventManager.supportMemoryEvent(args.getSupportsMemoryEvent());
		this.eventManager.supportInvalidateEvent(args.getSupportsInvalidatedEvent());
		this.eventManager.supportProgressEvent(args.getSupportsProgressReporting());
		this.eventManager.supportRunInTerminalRequest(args.getSupportsRunInTerminalRequest());
	}
	
	// Basic pattern to extract variable name, indices from string
	// Groups: 1: prefix, 2: variable name, 3: index1, 4: index2, 5: index3
	private final String evaluateInput = 
			// Optional register addressing
			"(?>(?>(\\w+)\\.)?(\\w+))"
			// 3 Optional Indexing arguments
			+ "(?>[\\[\\{](\\d+)[\\]\\}])?(?>[\\[\\{](\\d+)[\\]\\}])?(?>[\\[\\{](\\d+)[\\]\\}])?";
	
	/**
	 * Brackets and braces are interchangeable. "arr[1]{2}" gives name arr with indices 1 and 2,
	 * and "ir.byte[3]" gives prefix ir, name byte and index 3.
	 */
	private final Pattern evaluatePattern = Pattern.compile(evaluateInput);
	
	/**
	 * Needs a whole-string match. Digit runs beyond the int range make parseInt throw, and the
	 * method returns null. A prefix is accepted only as ir in any letter case.
	 */
	public EvaluateResponse parseVarValue(String expr, ValueFormat format) {
		Matcher match = this.evaluatePattern.matcher(expr);
		Integer index1 = null;
		Integer index2 = null;
		Integer index3 = null;
		if(match.matches()) {
			String prefix = match.group(1);
			String varName = match.group(2);
			String sindex1, sindex2, sindex3;
			sindex1 = match.group(3);
			sindex2 = match.group(4);
			sindex3 = match.group(5);
			// Exit if bad numbers
			try {
				// The regex fills the index groups from left to right, so nesting these checks
				// keeps the indices in order.
				if(sindex1 != null) {
					index1 = Integer.parseInt(sindex1);
					if(sindex2 != null) {
						index2 = Integer.parseInt(sindex2);
						if(sindex3 != null) {
							index3 = Integer.parseInt(sindex3);
						}
					}
				}
			} catch(NumberFormatException e) {
				return null;
			}
			// Special Cases
			if(prefix == null) {
				return findVarValue(varName, index1, index2, index3);
			} else if(Objects.equals(prefix.toLowerCase(), "ir")){
				return findIRValue(varName, index1);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Searches the scopes in the order the scope manager returns them and stops at the first
	 * variable with the same name. If no variable matches, it returns null without registering the
	 * listener again.
	 */
	private EvaluateResponse findVarValue(String varName, Integer index1, Integer index2, Integer index3) {
		List<Scope> scopes = this.scopeManager.getScopes();
		for(Scope s : scopes) {
			if(s == null) {
				continue;
			}
			int scopeRef = s.getVariablesReference();
			List<GemVariable> vars = this.variableManager.getVariables(scopeRef);
			for(GemVariable v : vars) {
				if(Objects.equals(v.getName(), varName)) {
					// Read value, return
					EvaluateResponse response = this.readVarValue(v, index1, index2, index3);
					// return to prev state
					this.listen_for_breakpoints();
					return response;
				}
			}
		}
		return null;
	}
	
	/**
	 * Each index steps one dimension deeper by reading that element from the target. A scalar
	 * given any index, or a missing element, gives null.
	 */
	private EvaluateResponse readVarValue(GemVariable v, Integer index1, Integer index2, Integer index3) {
		EvaluateResponse response = new EvaluateResponse();
		GemVariable read = null;
		if(v.hasDimensions()) {
			if(index1 != null) {
				GemVariable vindex1 = this.variableManager.readArrayIndex(v, index1, this.stub);
				if(index2 != null) {
					GemVariable vindex2 = this.variableManager.readArrayIndex(vindex1, index2, this.stub);
					if(index3 != null) {
						read = this.variableManager.readArrayIndex(vindex2, index3, this.stub);
					} else {
						read = vindex2;
					}
				} else {
					read = vindex1;
				}
			} else {
				read = v;
			}
		} else {
			if(index1 == null) {
				read = v;
			}
		}
		if(read == null) {
			return null;
		}
		
		// Reads the current value from the target into the variable before the result is taken
		// from it.
		this.variableManager.readVariable(read, this.stub);
		String retVal = read.getValue();
		int varRef = read.getVariablesReference();
		response.setResult(retVal);
		response.setVariablesReference(varRef);
		
		return response;
	}
	
	/**
	 * Requires an index, so "ir.word[2]" reads word 2. A failed numeric read returns 0, which
	 * looks the same as a real zero, and a failed string read returns null.
	 */
	private EvaluateResponse findIRValue(String varName, Integer index) {
		EvaluateResponse response = new EvaluateResponse();
		if(index == null) {
			return null;
		}
		switch(varName.toLowerCase()) {
			case "byte":
				int bval = this.readIRByte(index);
				response.setResult(Integer.toString(bval));
				break;
			case "word":
				int wval = this.readIRWord(index);
				response.setResult(Integer.toString(wval));
				break;
			case "color":
				int cval = this.readIRColor(index);
				response.setResult(Integer.toString(cval));
				break;
			case "string":
				String sval = this.readIRString(index);
				response.setResult(sval);
				break;
			default:
				return null;
		}
		
		// A reference of 0 tells the client that the result has no children to expand.
		response.setVariablesReference(0);
		this.listen_for_breakpoints();
		return response;
	}
	
	private String readIRString(Integer index) {
		ResponseGetIRString response = this.stub.request_irGetString(index);
		if(response == null || !response.validated()) {
			return null;
		}
		return response.getString();
	}
	
	private int readIRColor(Integer index) {
		ResponseGetIRColor response = this.stub.request_irGetColor(index);
		if(response == null || !response.validated()) {
			return 0;
		}
		return response.getInt();
	}
	
	private int readIRWord(Integer index) {
		ResponseGetIRWord response = this.stub.request_irGetWord(index);
		if(response == null || !response.validated()) {
			return 0;
		}
		return response.getWord();
	
	}

	private int readIRByte(Integer index) {
		ResponseGetIRByte response = this.stub.request_irGetByte(index);
		if(response == null || !response.validated()) {
			return 0;
		}
		return response.getByte();
	}
	
	/**
	 * The three progress methods pass their arguments unchanged to the event manager.
	 */
	public void ProgressStart(String title, String message, String id) {
		eventManager.Event_Progress_Start(title, message, id);
	}

	public void ProgressUpdate(String message, String id, double p) {
		eventManager.Event_Progress_Update(message, id, p);
	}

	public void ProgressEnd(String message, String id) {
		eventManager.Event_Progress_End(message, id);
	}
	
	/**
	 * Must be called before connect, which compares this value with the CRC the target reports.
	 */
	public void setProjectCrc(int crc) {
		this.proj_crc = crc;
	}
	
	public void cancel(String progressId, Integer requestId) {
		// TODO: CANCEL EVENT
	}
	
	/**
	 * Unlike disconnect, ends the link without sending unhook to the target.
	 */
	public void kill() {
		if(this.stub != null) {
			this.stub.end();
		}
		this.active = false;
	}
	
	public boolean isActive() {
		return this.active;
	}
	
	/**
	 * Requires openPort to have created the stub first.
	 */
	public String getAddress() {
		return this.stub.address();
	}
}
