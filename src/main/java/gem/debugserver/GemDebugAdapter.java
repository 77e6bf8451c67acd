/*
 * Implements the server side of the Debug Adapter Protocol through lsp4j. Each client request is
 * turned into calls on a DebugSession, and the result comes back as an already completed future.
 * connect must run first: it stores the client, initializes LOGGER and creates the session that
 * every later handler uses. launch picks a free port, writes it to a debug_port file under
 * Amulet_msd in the output folder, starts the player and connects; attach connects instead,
 * reading the port from that file when the player is used. The shared counter count numbers each
 * request in the trace log and also drives the stack-trace cache.
 */
package gem.debugserver;

import gem.debugserver.data.FormatArgs;
import gem.debugserver.data.GemVariable;
import gem.debugserver.data.LaunchJSON;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.CancelArguments;
import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.ConfigurationDoneArguments;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.ContinueResponse;
import org.eclipse.lsp4j.debug.DisassembleArguments;
import org.eclipse.lsp4j.debug.DisassembleResponse;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.EvaluateResponse;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.NextArguments;
import org.eclipse.lsp4j.debug.PauseArguments;
import org.eclipse.lsp4j.debug.ReadMemoryArguments;
import org.eclipse.lsp4j.debug.ReadMemoryResponse;
import org.eclipse.lsp4j.debug.RestartArguments;
import org.eclipse.lsp4j.debug.Scope;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.ScopesResponse;
import org.eclipse.lsp4j.debug.SetBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsResponse;
import org.eclipse.lsp4j.debug.SetVariableArguments;
import org.eclipse.lsp4j.debug.SetVariableResponse;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceArguments;
import org.eclipse.lsp4j.debug.SourceResponse;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StackTraceResponse;
import org.eclipse.lsp4j.debug.StepInArguments;
import org.eclipse.lsp4j.debug.StepOutArguments;
import org.eclipse.lsp4j.debug.TerminateArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.ThreadsResponse;
import org.eclipse.lsp4j.debug.ValueFormat;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.eclipse.lsp4j.debug.VariablesResponse;
import org.eclipse.lsp4j.debug.WriteMemoryArguments;
import org.eclipse.lsp4j.debug.WriteMemoryResponse;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

public class GemDebugAdapter implements IDebugProtocolServer {

	/**
	 * Set by connect and used to send the exited, terminated and initialized events, so it is null
	 * until connect runs.
	 */
	private IDebugProtocolClient client;
	/**
	 * Post-incremented by nearly every handler's trace line; stackTrace compares it against
	 * stackTraceCount to spot back-to-back requests.
	 */
	private Integer count = 0;
	/**
	 * Becomes true once the client sends configurationDone.
	 */
	private boolean configDone = false;
	/**
	 * Frames from the last fresh stack trace, handed out again when a repeat request is detected.
	 */
	private StackFrame[] frames;
	/**
	 * Value of count at the last stack trace request that fetched frames from the session.
	 */
	private Integer stackTraceCount = 0;
	/**
	 * Player process started by executePlayer; set to null when launch fails or when disconnect
	 * destroys it.
	 */
	private Process gemPlayerExe = null;
	/**
	 * Created in connect; a second connect replaces it with a new DebugSession.
	 */
	DebugSession session;

	public GemDebugAdapter() {
		count = 0;
		// Prints 0 and leaves count at 1, because the increment happens after the value is
		// concatenated.
		System.out.println("Server started..." + count++);
	}

	@JsonRequest
	public CompletableFuture<Void> formatVar(FormatArgs args) {
		// Only "hex", "decimal" and "binary" change the session; any other string leaves it as it
		// was and is just logged.
		String format = args.getFormat();

		if (format.equals("hex")) {
			LOGGER.trace("formatHex");
			session.setHex(true);
		} else if (format.equals("decimal")) {
			LOGGER.trace("formatDec");
			session.setDecimal(true);
		} else if (format.equals("binary")) {
			LOGGER.trace("formatBin");
			session.setBinary(true);
		}

		LOGGER.trace(args.getName());
		LOGGER.trace(Integer.toString(args.getVariablesReference()));

		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Void> terminate(TerminateArguments args) {
		LOGGER.error("terminate response...");

		return IDebugProtocolServer.super.terminate(args);
	}

	@Override
	public CompletableFuture<Void> disconnect(DisconnectArguments args) {
		// A client that omits terminateDebuggee is treated as asking to end the player too.
		LOGGER.error("disconnect response...");
		Boolean terminateDebuggee = args.getTerminateDebuggee();
		if (terminateDebuggee == null)
			terminateDebuggee = true;

		// The session is disconnected and the player handled before closeServer, because
		// closeServer(true) ends the whole JVM.
		disconnectServer(terminateDebuggee);
		closeServer(true);

		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Always sends an exited event with code 0. With endDebugger it pauses half a second and then
	 * calls System.exit(0); an interrupt during the pause is swallowed and the exit still happens.
	 */
	private void closeServer(boolean endDebugger) {
		LOGGER.trace("EVENT: closeServer");
		ExitedEventArguments eea = new ExitedEventArguments();
		eea.setExitCode(0);
		client.exited(eea);

		if (endDebugger) {
			LOGGER.trace("... closing Debugger");
			try {
				Thread.sleep(500);
			} catch (InterruptedException ie) {
			}
			System.exit(0);
		}
	}

	private void disconnectServer(boolean endDebuggee) {
		LOGGER.trace("EVENT: disconnectServer");
		// The session is disconnected in both branches; only the player process depends on
		// endDebuggee.
		session.disconnect();

		if (endDebuggee) {
			LOGGER.trace("... closing Debuggee");
			if (gemPlayerExe != null) {
				// destroy is called only on a live process, but the reference is cleared either
				// way, so a later disconnect skips the player.
				if (gemPlayerExe.isAlive())
					gemPlayerExe.destroy();
				gemPlayerExe = null;
			}
		} else {
			LOGGER.trace("keeping Debugee open...");
		}
	}

	private void restartServer() {
		LOGGER.trace("EVENT: restart");
		terminateServer(true);
	}

	private void terminateServer() {
		terminateServer(false);
	}

	/**
	 * The restart flag is set only when true, so a plain terminate leaves it absent from the
	 * event.
	 */
	private void terminateServer(boolean restart) {
		LOGGER.trace("EVENT: terminated");
		TerminatedEventArguments tea = new TerminatedEventArguments();
		if (restart)
			tea.setRestart(restart);
		client.terminated(tea);
	}

	public void connect(IDebugProtocolClient client) {
		this.client = client;
		LOGGER.initialize(client);
		// LOGGER is bound to the client before the session exists, so the session can log from its
		// first use.
		session = new DebugSession(client);
	}

	@Override
	public CompletableFuture<Capabilities> initialize(InitializeRequestArguments args) {
		LOGGER.trace("initialize response..." + count++);

		// The session records which features the client declared, before the capabilities are
		// returned.
		session.setSupports(args);
		Capabilities result = getCapabilities();

		session.setClient(client);

		return CompletableFuture.completedFuture(result);
	}

	private Capabilities getCapabilities() {
		// Advertises configurationDone, readMemory, setVariable and cancel, and turns off value
		// formatting options and delayed stack trace loading.
		Capabilities c = new Capabilities();
		c.setSupportsConfigurationDoneRequest(true);
		c.setSupportsValueFormattingOptions(false);
		c.setSupportsReadMemoryRequest(true);
		c.setSupportsDelayedStackTraceLoading(false);
		c.setSupportsSetVariable(true);
		c.setSupportsCancelRequest(true);
		return c;
	}

	@Override
	public CompletableFuture<Void> attach(Map<String, Object> args) {
		LOGGER.trace("attach response..." + count++);

		// Each failure path below sends a terminated event and still completes the future
		// normally, so the request itself never fails.
		LaunchJSON settings = new LaunchJSON(args);
		if (!readSettings(settings)) {
			terminateServer();
			return CompletableFuture.completedFuture(null);
		}

		// Attaching needs a live debug connection, so no-debug mode is refused here rather than
		// ignored.
		boolean withoutDebug = settings.runWithoutDebug();
		if (withoutDebug) {
			LOGGER.error("ERROR: Cannot attach without debugging. Try again but select \"Launch\" option.");
			terminateServer();
			return CompletableFuture.completedFuture(null);
		}

		// The port from the settings is used as is, unless the player is in use; then the
		// debug_port file written by an earlier launch decides it.
		String port = settings.Port();
		if (settings.useGemPlayer()) {
			port = readDebugPort(settings.Output());
			if (port == null) {
				LOGGER.error("ERROR: Failed to read debug port file");
				terminateServer();
				return CompletableFuture.completedFuture(null);
			}
		}

		if (!connectSession(port)) {
			terminateServer();
			return CompletableFuture.completedFuture(null);
		}

		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Void> launch(Map<String, Object> args) {
		LOGGER.trace("launch response..." + count++);

		// Order matters: settings and workspace are loaded, the port file is written before the
		// player starts, and only then is the session connected.
		LaunchJSON settings = new LaunchJSON(args);
		if (!readSettings(settings)) {
			terminateServer();
			return CompletableFuture.completedFuture(null);
		}

		// The port file is written even in no-debug mode, and a failure to write it aborts the
		// launch before the player starts.
		String port = findDebugPort(settings.Output());
		if (port == null) {
			LOGGER.error("ERROR: Failed to write to debug port file");
			terminateServer();
			return CompletableFuture.completedFuture(null);
		}

		boolean withoutDebug = settings.runWithoutDebug();
		LOGGER.trace("Launch GEMplayer exe...");
		if (!executePlayer(settings.Executable(), settings.Output(), withoutDebug)) {
			LOGGER.error("ERROR: Failed to launch the GEMplayer...");
			terminateServer();
			return CompletableFuture.completedFuture(null);
		}

		// In no-debug mode the player runs with -nodebug and no session is connected, so no
		// initialized event is sent.
		if (!withoutDebug) {
			if (!connectSession(port)) {
				terminateServer();
				return CompletableFuture.completedFuture(null);
			}
		}

		return CompletableFuture.completedFuture(null);
	}

	/**
	 * Reads the last two bytes of Amulet_msd/project/_0xFADE as a 16-bit value. Bytes 0x34 then
	 * 0x12 give 0x1234. Every failure returns 0xFFFFF, which is above any 16-bit result. A file
	 * shorter than two bytes makes seek go negative, which throws IOException and lands in the
	 * read error branch.
	 */
	private int readCRC(Path output) {
		Path filePath = Paths.get(output.toString(), "Amulet_msd", "project");
		if (Files.isDirectory(filePath)) {
			filePath = Paths.get(filePath.toString(), "_0xFADE");
			try (RandomAccessFile file = new RandomAccessFile(filePath.toFile(), "r")) {
				file.seek(file.length() - 2);
				byte[] arr = new byte[2];
				int read = file.read(arr);

				if (read != 2) {
					LOGGER.error("Failed to read CRC from file.");
					return 0xFFFFF;
				}

				// CRC is stored little-endian in the last two bytes
				return ((arr[1] & 0xFF) << 8) | (arr[0] & 0xFF);

			} catch (FileNotFoundException e) {
				LOGGER.error("Failed to open CRC file.");
				return 0xFFFFF;
			} catch (IOException io) {
				LOGGER.error("Failed to read CRC file.");
				return 0xFFFFF;
			}
		} else {
			LOGGER.error("Missing Amulet_MSD in output.");
			return 0xFFFFF;
		}
	}

	private String findDebugPort(Path output) {
		int port = 0;
		try {
			// Port 0 lets the operating system pick a free port; the socket is closed at once, so
			// only the number is kept.
			ServerSocket s = new ServerSocket(0);
			port = s.getLocalPort();
			s.close();
		} catch (IOException io) {
			LOGGER.error("Failed to find open port.");
			return null;
		}

		String sPort = String.valueOf(port);
		Path filePath = Paths.get(output.toString(), "Amulet_msd");
		if (Files.isDirectory(filePath)) {
			filePath = Paths.get(filePath.toString(), "debug_port");
			try {
				// FileWriter replaces any earlier contents, so the file holds only this port. A
				// port of 52341 is written as "52341" and returned as "LOCALHOST:52341".
				FileWriter debug_port = new FileWriter(filePath.toFile());
				debug_port.write(sPort);
				debug_port.close();
				return "LOCALHOST:" + sPort;
			} catch (IOException io) {
				LOGGER.error("Failed to open/write to port file.");
				return null;
			}
		} else {
			LOGGER.error("Missing Amulet_MSD in output.");
			return null;
		}
	}

	private String readDebugPort(Path output) {
		Path filePath = Paths.get(output.toString(), "Amulet_msd");

		if (Files.isDirectory(filePath)) {
			filePath = Paths.get(filePath.toString(), "debug_port");
			try {
				// Only the first line is read; a missing file raises FileNotFoundException, which
				// is an IOException and so returns null.
				BufferedReader debug_port = new BufferedReader(new FileReader(filePath.toFile()));
				String port = debug_port.readLine();
				debug_port.close();
				// An empty file holds no port
				return port == null ? null : "LOCALHOST:" + port;
			} catch (IOException io) {
				LOGGER.error("Failed to open/read to port file.");
				return null;
			}
		} else {
			LOGGER.error("Missing Amulet_MSD in output.");
			return null;
		}
	}

	private boolean connectSession(String port) {
		if (port == null) {
			LOGGER.error("No port address given");
			return false;
		}

		// openPort and then connect must both succeed, and only then is the initialized event
		// sent; any failure returns false and the caller sends terminated.
		if (!session.openPort(port)) {
			LOGGER.error("Failed to open port: " + port);
			return false;
		}

		LOGGER.trace("Connecting to address: " + session.getAddress());
		if (session.connect()) {
			configurationStart();
		} else {
			return false;
		}

		return true;
	}

	private boolean readSettings(LaunchJSON settings) {
		if (!settings.isVerified()) {
			LOGGER.error("Failed to verify settings in launch.json");
			return false;
		}

		// The player flag and the CRC are stored before the workspace loads. A failed CRC read
		// does not stop it: the 0xFFFFF marker is stored as the CRC.
		session.setGemplayer(settings.useGemPlayer());

		session.setProjectCrc(readCRC(settings.Output()));

		// A workspace that fails to load aborts launch or attach.
		if (!session.loadWorkspace(settings.Workspace(), settings.Output())) {
			LOGGER.error("Failed to parse workspace for AMX files");
			return false;
		}

		return true;
	}

	// Launches the player executable from the output folder
	private boolean executePlayer(Path exePath, Path outputFolder, boolean withoutDebug) {
		if (exePath == null) {
			LOGGER.error("No GEMplayer.exe path given");
			return false;
		}

		List<String> argsList = new ArrayList<>();
		// The executable path is made absolute, while "./Amulet_msd" stays relative and resolves
		// against the working directory set below, which is the output folder.
		argsList.add(exePath.toAbsolutePath().toString());
		argsList.add("./Amulet_msd");
		if (withoutDebug) {
			argsList.add("-nodebug");
		}

		File workingDir = outputFolder.toAbsolutePath().toFile();
		try {
			String[] args = argsList.toArray(new String[argsList.size()]);
			// The player's output is discarded: nothing reads it, and a full pipe would block it.
			gemPlayerExe = new ProcessBuilder(args).directory(workingDir).redirectErrorStream(true)
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (IOException e) {
			gemPlayerExe = null;
			LOGGER.error("Failed to launch GEMplayer.exe");
			return false;
		}

		// Catches a player that exits straight away, before the watcher below is set up.
		if (!gemPlayerExe.isAlive()) {
			LOGGER.error("Failed to launch GEMplayer.exe");
			return false;
		}

		// Close debugClient if GEMplayer gets closed
		CompletableFuture.supplyAsync(() -> {
			try {
				// Blocks a common-pool thread until the player exits. If that wait is interrupted,
				// the RuntimeException completes the future exceptionally and the thenAccept step
				// is skipped.
				gemPlayerExe.waitFor();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			return null;
		}).thenAccept(u -> {
			LOGGER.trace("GEMplayer Closed...");
			// The session is killed and terminated sent only while the session still reports
			// active; otherwise the exit is just logged.
			if (session.isActive()) {
				session.kill();
				terminateServer();
			}
		});

		return true;
	}

	private void configurationStart() {
		LOGGER.trace("EVENT: initialized");
		// The initialized event lets the client send its breakpoints and then configurationDone.
		client.initialized();
	}

	@Override
	public CompletableFuture<Void> configurationDone(ConfigurationDoneArguments args) {
		configDone = true;
		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<SetBreakpointsResponse> setBreakpoints(SetBreakpointsArguments args) {
		LOGGER.trace("set breakpoints response..." + count++);

		Source source = args.getSource();
		SetBreakpointsResponse response = new SetBreakpointsResponse();

		// The source is handed to the session as received, and the session decides where each
		// breakpoint lands.
		Breakpoint[] breakpoints = session.setBreakpoints(args.getBreakpoints(), source);
		// A source that is no page gets none; lsp4j refuses a null list
		response.setBreakpoints(breakpoints == null ? new Breakpoint[0] : breakpoints);

		return CompletableFuture.completedFuture(response);
	}

	@Override
	public CompletableFuture<StackTraceResponse> stackTrace(StackTraceArguments args) {
		// A request directly following the previous stack trace reuses the cached frames
		if (stackTraceCount + 1 == count) {
			LOGGER.trace("REPEAT stack trace response..." + count++);
		} else {
			stackTraceCount = count;
			LOGGER.trace("stack trace response..." + count++);

			frames = session.getStackFrames(args.getStartFrame(), args.getLevels(), args.getFormat());
		}

		StackTraceResponse response = new StackTraceResponse();
		response.setStackFrames(frames);
		// totalFrames equals the returned array length, so the client receives every frame in this
		// one reply.
		response.setTotalFrames(frames.length);
		return CompletableFuture.completedFuture(response);
	}

	@Override
	public CompletableFuture<ScopesResponse> scopes(ScopesArguments args) {
		LOGGER.trace("scopes response..." + count++);

		ScopesResponse response = new ScopesResponse();

		// The frame id comes from the frames the session built, so scopes follows on from
		// stackTrace.
		Scope[] scopes = session.getScopes(args.getFrameId());
		response.setScopes(scopes);

		return CompletableFuture.completedFuture(response);
	}

	@Override
	public CompletableFuture<VariablesResponse> variables(VariablesArguments args) {
		LOGGER.trace("variables response..." + count++);

		VariablesResponse response = new VariablesResponse();
		// The paging start and count are passed on as given, including when the client leaves them
		// null.
		response.setVariables(session.getVariables(args.getVariablesReference(), args.getStart(), args.getCount()));

		return CompletableFuture.completedFuture(response);
	}

	@Override
	public CompletableFuture<ContinueResponse> continue_(ContinueArguments args) {
		LOGGER.trace("continue response..." + count++);

		ContinueResponse response = new ContinueResponse();
		// Reports every thread as resumed.
		response.setAllThreadsContinued(true);

		// The response is built before run is called but returned only after run returns.
		session.run();

		return CompletableFuture.completedFuture(response);
	}

	@Override
	public CompletableFuture<Void> next(NextArguments args) {
		LOGGER.trace("next response..." + count++);

		// The step command is issued and the empty response completes right away; no stop is
		// waited for.
		session.stepOver();

		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Void> stepIn(StepInArguments args) {
		LOGGER.trace("step in response..." + count++);

		session.stepInto();

		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Void> stepOut(StepOutArguments args) {
		LOGGER.trace("step out response..." + count++);

		session.stepOut();

		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Void> pause(PauseArguments args) {
		LOGGER.trace("pause response..." + count++);

		// Like the step handlers, this returns as soon as the pause is requested.
		session.pause();

		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<SourceResponse> source(SourceArguments args) {
		LOGGER.trace("source response..." + count++);

		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<ThreadsResponse> threads() {
		LOGGER.trace("threads response..." + count++);

		ThreadsResponse threads = new ThreadsResponse();
		// The thread list comes entirely from the session.
		threads.setThreads(session.getThreads());

		return CompletableFuture.completedFuture(threads);
	}

	@Override
	public CompletableFuture<EvaluateResponse> evaluate(EvaluateArguments args) {
		LOGGER.trace("evaluate response..." + count++);

		EvaluateResponse response = null;
		String expr = args.getExpression();
		ValueFormat format = args.getFormat();
		// The "variables" context, like any unlisted or missing context, leaves response null and
		// gets the empty fallback below.
		switch (args.getContext() == null ? "" : args.getContext()) {
		case "variables":
			break;
		case "watch":
			// Watch and repl expressions are parsed the same way, with the client's value format
			// passed along.
			response = session.parseVarValue(expr, format);
			break;
		case "repl":
			response = session.parseVarValue(expr, format);
			break;
		}

		if (response == null) {
			response = new EvaluateResponse();
			// A reference of 0 tells the client the result has no children to expand.
			response.setVariablesReference(0);
		}

		return CompletableFuture.completedFuture(response);
	}

	@Override
	public CompletableFuture<Void> restart(RestartArguments args) {
		LOGGER.trace("restart response..." + count++);

		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<Void> cancel(CancelArguments args) {
		LOGGER.trace("Cancel response..." + count++);

		// Both ids are forwarded as given; either may be null when the client names only one.
		session.cancel(args.getProgressId(), args.getRequestId());

		return CompletableFuture.completedFuture(null);
	}

	@Override
	public CompletableFuture<SetVariableResponse> setVariable(SetVariableArguments args) {
		LOGGER.trace("set variable response..." + count++);

		SetVariableResponse response = new SetVariableResponse();
		GemVariable var = session.setVariable(args.getVariablesReference(), args.getValue(), args.getName());

		// When the session cannot set the value, the reply has a null body.
		if (var == null)
			return CompletableFuture.completedFuture(null);

		response.setType(var.getType());
		response.setValue(var.getValue());

		int varRef = var.getVariablesReference();
		// The child reference and counts are filled in only for values the client can expand, so
		// plain values report none.
		if (varRef > 0) {
			response.setVariablesReference(varRef);
			response.setIndexedVariables(var.getIndexedVariables());
			response.setNamedVariables(var.getNamedVariables());
		}

		return CompletableFuture.completedFuture(response);
	}

	@Override
	public CompletableFuture<ReadMemoryResponse> readMemory(ReadMemoryArguments args) {
		LOGGER.trace("read memory response..." + count++);

		String ref = args.getMemoryReference();
		int readcount = args.getCount();
		// Offset is optional and goes to the session as null when absent; it is logged only when
		// present.
		Integer offset = args.getOffset();

		LOGGER.trace("ref: " + ref);
		LOGGER.trace("count: " + Integer.toString(readcount));
		if (offset != null)
			LOGGER.trace("offset: " + Integer.toHexString(offset));

		// Memory contents, address and unreadable byte count all come from the session's reply as
		// is.
		ReadMemoryResponse response = session.readMemory(ref, offset, readcount);

		return CompletableFuture.completedFuture(response);
	}

	@Override
	public CompletableFuture<WriteMemoryResponse> writeMemory(WriteMemoryArguments args) {
		LOGGER.trace("write memory response..." + count++);

		WriteMemoryResponse response = new WriteMemoryResponse();
		String ref = args.getMemoryReference();
		String data = args.getData();
		Boolean partial = args.getAllowPartial();
		Integer offset = args.getOffset();

		LOGGER.trace("ref: " + ref);
		LOGGER.trace("data: " + data);
		if (offset != null)
			LOGGER.trace("offset: " + Integer.toHexString(offset));
		if (partial != null)
			LOGGER.trace("partial: " + Boolean.toString(partial));

		return CompletableFuture.completedFuture(response);
	}

	@Override
	public CompletableFuture<DisassembleResponse> disassemble(DisassembleArguments args) {
		LOGGER.trace("disassemble response..." + count++);

		return CompletableFuture.completedFuture(null);
	}
}
