/*
 * Test harness that runs GemDebugServer in a child JVM with the test class path, connects an lsp4j
 * DAP client to its stdin and stdout, and sends initialize from the constructor. Incoming events
 * are stored as name and argument pairs and output text is appended to a log, both under this
 * object's monitor. await and awaitOutput block on that monitor until the item shows up or TIMEOUT
 * seconds pass, then fail the test with the log. close kills the adapter, its descendants such as
 * a launched player, and every process started through run.
 */
package gem.debugserver;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.ExitedEventArguments;
import org.eclipse.lsp4j.debug.InitializeRequestArguments;
import org.eclipse.lsp4j.debug.InvalidatedEventArguments;
import org.eclipse.lsp4j.debug.OutputEventArguments;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.TerminatedEventArguments;
import org.eclipse.lsp4j.debug.Variable;
import org.eclipse.lsp4j.debug.VariablesArguments;
import org.eclipse.lsp4j.debug.launch.DSPLauncher;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.eclipse.lsp4j.debug.services.IDebugProtocolServer;
import org.eclipse.lsp4j.jsonrpc.Launcher;

/**
 * The adapter started as its own process on a fresh sample project (stubs/make-sample), driven
 * over DAP as an IDE drives it; records the events and the output it sends.
 */
class AdapterProcess implements IDebugProtocolClient, AutoCloseable {
	/**
	 * Seconds; the limit for every request future and every wait.
	 */
	static final long TIMEOUT = 30;
	/**
	 * Resolved against the working directory, so the tests expect to run from the project root.
	 */
	static final Path STUBS = Paths.get("stubs").toAbsolutePath();

	final Path project;
	final Path output;
	final Process process;
	final Launcher<IDebugProtocolServer> launcher;
	final IDebugProtocolServer server;
	final Capabilities capabilities;
	/**
	 * Each entry is { event name, arguments }; await removes the first match, so two events of one
	 * name are taken by two calls.
	 */
	private final List<Object[]> events = new ArrayList<>();
	private final StringBuilder log = new StringBuilder();
	private final List<Process> others = new ArrayList<>();

	AdapterProcess(Path project) throws Exception {
		this.project = project;
		this.output = project.resolve("output");
		// The sample is built only when the output folder is missing, so a second AdapterProcess
		// on the same folder reuses the first one's project.
		if (!Files.exists(output))
			sample(project);
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// GemDebugServer moves System.out to stderr, so everything the adapter prints ends up in
		// adapter.err.
		process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), GemDebugServer.class.getName())
				.redirectError(project.resolve("adapter.err").toFile()).start();
		// The adapter's stdout is this client's input and the client's writes go to the adapter's
		// stdin.
		launcher = DSPLauncher.createClientLauncher(this, process.getInputStream(), process.getOutputStream());
		launcher.startListening();
		server = launcher.getRemoteProxy();
		InitializeRequestArguments args = new InitializeRequestArguments();
		args.setAdapterID("gem");
		args.setSupportsInvalidatedEvent(true);
		// Blocks until initialize is answered, failing after TIMEOUT seconds.
		capabilities = call(server.initialize(args));
	}

	/** Writes the sample project (stubs/make-sample) into dir and returns its output folder. */
	static Path sample(Path dir) throws Exception {
		// Waits for the script to exit so the sample files exist when the caller goes on.
		new ProcessBuilder(STUBS.resolve("make-sample").toString(), dir.toString()).inheritIO().start().waitFor();
		return dir.resolve("output");
	}

	/** A process of the test's own, ended with the adapter. */
	Process run(String... command) throws IOException {
		// Runs in the output folder, with stderr merged into stdout so one reader sees both.
		Process started = new ProcessBuilder(command).directory(output.toFile()).redirectErrorStream(true).start();
		others.add(started);
		return started;
	}

	/** Starts the device stand-in on a pseudo-terminal and returns the terminal's path. */
	String serialDevice() throws IOException {
		Process device = run(STUBS.resolve("gemplayer").toString(), "--serial", output.toString());
		return new BufferedReader(new InputStreamReader(device.getInputStream())).readLine();
	}

	/**
	 * extra holds key and value pairs that override the defaults, e.g. config("gemplayer", false,
	 * "port", p) changes two entries.
	 */
	Map<String, Object> config(Object... extra) {
		Map<String, Object> config = new HashMap<>();
		config.put("workspace", project.toString());
		config.put("output", output.toString());
		config.put("path", project.resolve("sample.gemp").toString());
		config.put("gemplayer", true);
		config.put("executable", STUBS.resolve("gemplayer").toString());
		for (int i = 0; i < extra.length; i += 2)
			config.put((String) extra[i], extra[i + 1]);
		return config;
	}

	/** Launches the player stand-in and waits for the stop on entry. */
	StoppedEventArguments launch() throws Exception {
		// The launch response comes first, then the initialized event, then the stop on entry.
		call(server.launch(config()));
		await("initialized");
		return await("stopped");
	}

	static <T> T call(CompletableFuture<T> future) throws Exception {
		return future.get(TIMEOUT, TimeUnit.SECONDS);
	}

	StackFrame topFrame() throws Exception {
		StackTraceArguments args = new StackTraceArguments();
		// Every test addresses thread 0.
		args.setThreadId(0);
		return call(server.stackTrace(args)).getStackFrames()[0];
	}

	/** The variables reference of the top frame's scope with this name. */
	int scope(String name) throws Exception {
		ScopesArguments args = new ScopesArguments();
		args.setFrameId(topFrame().getId());
		// A missing scope name throws NoSuchElementException and so fails the test.
		return Arrays.stream(call(server.scopes(args)).getScopes()).filter(s -> s.getName().equals(name))
				.findFirst().orElseThrow().getVariablesReference();
	}

	Map<String, Variable> variables(int reference) throws Exception {
		VariablesArguments args = new VariablesArguments();
		args.setVariablesReference(reference);
		// Keeps the adapter's order; a repeated name keeps its last variable.
		Map<String, Variable> named = new LinkedHashMap<>();
		for (Variable v : call(server.variables(args)).getVariables())
			named.put(v.getName(), v);
		return named;
	}

	/** Waits for the next event of this name and takes it from the record. */
	@SuppressWarnings("unchecked")
	synchronized <T> T await(String name) throws InterruptedException {
		// The deadline is fixed once, so wake-ups that find nothing do not extend the total wait.
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT);
		while (true) {
			for (Iterator<Object[]> it = events.iterator(); it.hasNext();) {
				Object[] event = it.next();
				if (event[0].equals(name)) {
					it.remove();
					return (T) event[1];
				}
			}
			long left = end - System.nanoTime();
			if (left <= 0)
				fail("no " + name + " event; output:\n" + log);
			// timedWait releases the monitor so record and output can add entries and notifyAll;
			// after each wake-up the list is scanned again.
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
	}

	/**
	 * Only looks at events already arrived and does not remove them.
	 */
	synchronized boolean received(String name) {
		return events.stream().anyMatch(e -> e[0].equals(name));
	}

	/** Waits until the output holds this text. */
	synchronized String awaitOutput(String text) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT);
		// Searches the whole log, so text that arrived before this call also counts.
		while (log.indexOf(text) < 0) {
			long left = end - System.nanoTime();
			if (left <= 0)
				fail("no output \"" + text + "\"; output:\n" + log);
			TimeUnit.NANOSECONDS.timedWait(this, left);
		}
		return log.toString();
	}

	private synchronized void record(String name, Object args) {
		events.add(new Object[] { name, args });
		// Wakes any thread blocked in await or awaitOutput.
		notifyAll();
	}

	@Override
	public synchronized void output(OutputEventArguments args) {
		// Output is kept as text only and never recorded as an event.
		log.append(args.getOutput());
		notifyAll();
	}

	@Override
	public void initialized() {
		record("initialized", null);
	}

	@Override
	public void stopped(StoppedEventArguments args) {
		record("stopped", args);
	}

	@Override
	public void terminated(TerminatedEventArguments args) {
		record("terminated", args);
	}

	@Override
	public void exited(ExitedEventArguments args) {
		record("exited", args);
	}

	@Override
	public void invalidated(InvalidatedEventArguments args) {
		record("invalidated", args);
	}

	@Override
	public void close() {
		// Descendants are killed first, while they are still children of the running adapter.
		process.descendants().forEach(ProcessHandle::destroyForcibly);
		process.destroyForcibly();
		others.forEach(Process::destroyForcibly);
	}
}
