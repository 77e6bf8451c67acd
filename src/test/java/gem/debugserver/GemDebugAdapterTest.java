/*
 * End-to-end tests, each opening its own AdapterProcess on a fresh temporary folder and driving it
 * through DAP requests as an IDE would. Responses are checked directly, while stops, termination
 * and invalidation arrive as events, so each step waits for its event before reading the stack or
 * the variables. The expected frames, lines and values all come from the sample described above.
 */
package gem.debugserver;

import static gem.debugserver.AdapterProcess.call;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gem.debugserver.data.FormatArgs;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.Capabilities;
import org.eclipse.lsp4j.debug.ContinueArguments;
import org.eclipse.lsp4j.debug.DisconnectArguments;
import org.eclipse.lsp4j.debug.EvaluateArguments;
import org.eclipse.lsp4j.debug.NextArguments;
import org.eclipse.lsp4j.debug.PauseArguments;
import org.eclipse.lsp4j.debug.ReadMemoryArguments;
import org.eclipse.lsp4j.debug.ScopesArguments;
import org.eclipse.lsp4j.debug.SetBreakpointsArguments;
import org.eclipse.lsp4j.debug.SetVariableArguments;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceBreakpoint;
import org.eclipse.lsp4j.debug.StackFrame;
import org.eclipse.lsp4j.debug.StackTraceArguments;
import org.eclipse.lsp4j.debug.StepInArguments;
import org.eclipse.lsp4j.debug.StepOutArguments;
import org.eclipse.lsp4j.debug.StoppedEventArguments;
import org.eclipse.lsp4j.debug.Variable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job: the adapter as an IDE starts it, on the sample project, with the player
 * stand-in. The sample stops on entry at main.gsf line 14 in main, then runs lines 15 and 16, which
 * calls update (lines 10, 11), and after the call line 17.
 */
class GemDebugAdapterTest {
	@TempDir
	Path dir;

	private static String reason(AdapterProcess adapter) throws InterruptedException {
		// Takes the next stopped event, so each call pairs with exactly one step, continue or
		// pause.
		return adapter.<StoppedEventArguments>await("stopped").getReason();
	}

	private static ContinueArguments thread() {
		// Every continue addresses thread 0.
		ContinueArguments args = new ContinueArguments();
		args.setThreadId(0);
		return args;
	}

	@Test
	void initializeAnswersTheCapabilities() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			Capabilities c = adapter.capabilities;
			assertTrue(c.getSupportsConfigurationDoneRequest());
			assertTrue(c.getSupportsReadMemoryRequest());
			assertTrue(c.getSupportsSetVariable());
			assertTrue(c.getSupportsCancelRequest());
			// Value formatting is not offered; hex display goes through the formatVar request
			// tested below.
			assertFalse(c.getSupportsValueFormattingOptions());
		}
	}

	@Test
	void launchStopsOnEntryAtThePagesFirstLine() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			assertEquals("entry", adapter.launch().getReason());
			StackFrame frame = adapter.topFrame();
			assertEquals("main", frame.getName());
			assertEquals(14, frame.getLine());
			assertEquals("main.gsf", frame.getSource().getName());
			// The source path points at main.gsf in the workspace, not in the output folder.
			assertEquals(dir.resolve("main.gsf").toString(), frame.getSource().getPath());
		}
		// A player that writes much to stderr and stdout before it serves
		Path chatty = dir.resolve("chatty");
		Files.writeString(chatty, "#!/bin/sh\nhead -c 300000 /dev/zero >&2\nhead -c 300000 /dev/zero\nexec "
				+ AdapterProcess.STUBS.resolve("gemplayer") + " \"$@\"\n");
		chatty.toFile().setExecutable(true);
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			call(adapter.server.launch(adapter.config("executable", chatty.toString())));
			assertEquals("entry", reason(adapter));
		}
	}

	@Test
	void launchWithAMistakeReportsItAndTerminates() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			Map<String, Object> noWorkspace = adapter.config();
			// Without a workspace the launch reports it in the output and terminates.
			noWorkspace.remove("workspace");
			call(adapter.server.launch(noWorkspace));
			adapter.awaitOutput("No workspace folder selected");
			adapter.await("terminated");

			// output points at the project folder instead of its output folder.
			call(adapter.server.launch(adapter.config("output", dir.toString())));
			adapter.awaitOutput("Failed to parse workspace for AMX files");
			adapter.await("terminated");
			// Neither failed launch sent initialized.
			assertFalse(adapter.received("initialized"));
		}
	}

	@Test
	void setBreakpointsVerifiesCodeLinesAndContinueStopsThere() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			SetBreakpointsArguments args = new SetBreakpointsArguments();
			Source source = new Source();
			source.setName("main.gsf");
			source.setPath(dir.resolve("main.gsf").toString());
			args.setSource(source);
			SourceBreakpoint[] lines = new SourceBreakpoint[3];
			int[] gsf = { 17, 11, 2 };
			for (int i = 0; i < 3; i++) {
				lines[i] = new SourceBreakpoint();
				lines[i].setLine(gsf[i]);
			}
			args.setBreakpoints(lines);
			Breakpoint[] set = call(adapter.server.setBreakpoints(args)).getBreakpoints();
			assertTrue(set[0].isVerified());
			assertTrue(set[1].isVerified());
			assertFalse(set[2].isVerified());
			assertTrue(set[2].getMessage().contains("not at a breakable statement"));

			call(adapter.server.continue_(thread()));
			assertEquals("breakpoint", reason(adapter));
			StackFrame frame = adapter.topFrame();
			assertEquals(11, frame.getLine());
			assertEquals("update", frame.getName());
			call(adapter.server.continue_(thread()));
			assertEquals("breakpoint", reason(adapter));
			assertEquals(17, adapter.topFrame().getLine());
		}
	}

	@Test
	void threadsScopesAndVariablesShowTheSamplesValues() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			// The program shows as a single thread named GEMscript.
			assertEquals("GEMscript", call(adapter.server.threads()).getThreads()[0].getName());
			ScopesArguments args = new ScopesArguments();
			args.setFrameId(adapter.topFrame().getId());
			String[] names = Arrays.stream(call(adapter.server.scopes(args)).getScopes()).map(s -> s.getName())
					.toArray(String[]::new);
			// The scopes come in this fixed order, which the step-in test relies on when it takes
			// the first scope as Local.
			assertArrayEquals(new String[] { "Local", "Global", "Static" }, names);

			Map<String, Variable> globals = adapter.variables(adapter.scope("Global"));
			assertEquals("42", globals.get("count").getValue());
			assertEquals("1.5", globals.get("ratio").getValue());
			assertEquals("true", globals.get("ready").getValue());
			assertEquals("Hello GEM", globals.get("title").getValue());
			// Array elements are children named "[index]"; grid needs two levels, row then column.
			assertEquals("20", adapter.variables(globals.get("values").getVariablesReference()).get("[1]").getValue());
			Variable row = adapter.variables(globals.get("grid").getVariablesReference()).get("[1]");
			assertEquals("6", adapter.variables(row.getVariablesReference()).get("[2]").getValue());
			assertEquals("0", adapter.variables(adapter.scope("Local")).get("i").getValue());
			assertEquals("100", adapter.variables(adapter.scope("Static")).get("limit").getValue());
		}
	}

	@Test
	void setVariableWritesTheTargetAndRefusesAWrongType() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			int globals = adapter.scope("Global");
			// Lists the globals once before writing, as an IDE does before the user edits a value.
			adapter.variables(globals);
			String[][] writes = { { "count", "7" }, { "ratio", "2.25" }, { "ready", "false" }, { "title", "Bye" } };
			for (String[] write : writes) {
				SetVariableArguments args = new SetVariableArguments();
				args.setVariablesReference(globals);
				args.setName(write[0]);
				args.setValue(write[1]);
				// Each response echoes the value written, in the same text form.
				assertEquals(write[1], call(adapter.server.setVariable(args)).getValue());
			}
			Map<String, Variable> read = adapter.variables(globals);
			for (String[] write : writes)
				assertEquals(write[1], read.get(write[0]).getValue());

			SetVariableArguments wrong = new SetVariableArguments();
			wrong.setVariablesReference(globals);
			wrong.setName("count");
			wrong.setValue("abc");
			// A value that does not fit the type gives a null response and a message in the
			// output, and count keeps its earlier value 7.
			assertNull(call(adapter.server.setVariable(wrong)));
			adapter.awaitOutput("does not match target of type Integer");
			assertEquals("7", adapter.variables(globals).get("count").getValue());
		}
	}

	@Test
	void evaluateReadsVariablesAndInternalRam() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			// Requests the scopes first, as an IDE does before it evaluates.
			adapter.scope("Global");
			String[][] expected = { { "count", "42" }, { "grid[1][2]", "6" }, { "ir.byte[1]", "200" },
					{ "ir.word[1]", "65535" }, { "ir.color[0]", "16711680" }, { "ir.string[1]", "GEM display" },
					{ "nosuch", null } };
			for (String[] pair : expected) {
				EvaluateArguments args = new EvaluateArguments();
				args.setExpression(pair[0]);
				// Expressions starting with "ir." read internal RAM and are sent from the repl;
				// the others are variable names sent as watches, and an unknown name gives a null
				// result.
				args.setContext(pair[0].startsWith("ir.") ? "repl" : "watch");
				assertEquals(pair[1], call(adapter.server.evaluate(args)).getResult(), pair[0]);
			}
		}
	}

	@Test
	void formatVarSwitchesTheVariablesToHexAndBack() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			int globals = adapter.scope("Global");
			FormatArgs args = new FormatArgs();
			args.setName("count");
			args.setVariablesReference(globals);
			args.setFormat("hex");
			// formatVar is not part of IDebugProtocolServer, so it is sent through the raw
			// endpoint; the adapter answers with an invalidated event, after which 42 reads back
			// as 0x2a.
			call(adapter.launcher.getRemoteEndpoint().request("formatVar", args));
			adapter.await("invalidated");
			assertEquals("0x2a", adapter.variables(globals).get("count").getValue());

			args.setFormat("decimal");
			call(adapter.launcher.getRemoteEndpoint().request("formatVar", args));
			adapter.await("invalidated");
			assertEquals("42", adapter.variables(globals).get("count").getValue());
		}
	}

	@Test
	void nextRunsThroughTheCallToTheFollowingLine() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			// next steps over the call to update: 15, 16, then 17.
			for (int line : new int[] { 15, 16, 17 }) {
				call(adapter.server.next(new NextArguments()));
				assertEquals("step", reason(adapter));
				assertEquals(line, adapter.topFrame().getLine());
			}
		}
	}

	@Test
	void stepInEntersTheCallWhoseStackShowsTheCallerAndStepOutReturns() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			for (int line : new int[] { 15, 16 }) {
				call(adapter.server.stepIn(new StepInArguments()));
				assertEquals("step", reason(adapter));
				assertEquals(line, adapter.topFrame().getLine());
			}
			call(adapter.server.stepIn(new StepInArguments()));
			assertEquals("step", reason(adapter));
			StackTraceArguments trace = new StackTraceArguments();
			trace.setThreadId(0);
			StackFrame[] frames = call(adapter.server.stackTrace(trace)).getStackFrames();
			assertEquals(List.of("update", 10, "main", 16),
					List.of(frames[0].getName(), frames[0].getLine(), frames[1].getName(), frames[1].getLine()));
			ScopesArguments caller = new ScopesArguments();
			caller.setFrameId(frames[1].getId());
			// The first scope of the caller's frame is Local, where i still reads 0.
			int local = call(adapter.server.scopes(caller)).getScopes()[0].getVariablesReference();
			assertEquals("0", adapter.variables(local).get("i").getValue());

			call(adapter.server.stepOut(new StepOutArguments()));
			assertEquals("step", reason(adapter));
			frames = call(adapter.server.stackTrace(trace)).getStackFrames();
			assertEquals(List.of("main", 17), List.of(frames[0].getName(), frames[0].getLine()));
			assertEquals(1, frames.length);
		}
	}

	@Test
	void pauseStopsTheRunningProgram() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			call(adapter.server.continue_(thread()));
			// Continue is answered before pause is sent, and pause must then stop the program with
			// reason pause.
			call(adapter.server.pause(new PauseArguments()));
			assertEquals("pause", reason(adapter));
		}
	}

	@Test
	void continuePastTheLastLineEndsTheProgram() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			call(adapter.server.continue_(thread()));
			// With no breakpoints set the program runs to its end: terminated arrives and no
			// stopped event is ever recorded.
			adapter.await("terminated");
			assertFalse(adapter.received("stopped"));
		}
	}

	@Test
	void readMemoryReturnsAVariablesBytes() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			Variable ratio = adapter.variables(adapter.scope("Global")).get("ratio");
			ReadMemoryArguments args = new ReadMemoryArguments();
			args.setMemoryReference(ratio.getMemoryReference());
			// A float takes 4 bytes.
			args.setCount(4);
			byte[] bytes = Base64.getDecoder().decode(call(adapter.server.readMemory(args)).getData());
			assertArrayEquals(new byte[] { 0, 0, (byte) 0xC0, 0x3F }, bytes); // 1.5f, little-endian
		}
	}

	@Test
	void disconnectEndsTheAdapterAndThePlayerUnlessAskedToKeepIt() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			// The player is taken as the adapter's first descendant, captured before the
			// disconnect ends the adapter.
			ProcessHandle player = adapter.process.descendants().findFirst().orElseThrow();
			// The disconnect response is not awaited; the exited event and the adapter's exit are
			// checked instead.
			adapter.server.disconnect(new DisconnectArguments());
			adapter.await("exited");
			assertTrue(adapter.process.waitFor(AdapterProcess.TIMEOUT, TimeUnit.SECONDS));
			player.onExit().get(AdapterProcess.TIMEOUT, TimeUnit.SECONDS);
			assertFalse(player.isAlive());
		}
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			ProcessHandle player = adapter.process.descendants().findFirst().orElseThrow();
			DisconnectArguments keep = new DisconnectArguments();
			// With terminateDebuggee false the player outlives the adapter, so the test kills it
			// itself.
			keep.setTerminateDebuggee(false);
			adapter.server.disconnect(keep);
			adapter.await("exited");
			assertTrue(adapter.process.waitFor(AdapterProcess.TIMEOUT, TimeUnit.SECONDS));
			assertTrue(player.isAlive());
			player.destroyForcibly();
		}
	}

	@Test
	void attachReachesARunningPlayerUnlessTheProjectWasRebuilt() throws Exception {
		try (AdapterProcess first = new AdapterProcess(dir); AdapterProcess second = new AdapterProcess(dir)) {
			try (ServerSocket free = new ServerSocket(0)) {
				Files.writeString(dir.resolve("output/Amulet_msd/debug_port"), Integer.toString(free.getLocalPort()));
			}
			// The player is started through second, so closing first leaves it running for
			// second's attach.
			second.run(AdapterProcess.STUBS.resolve("gemplayer").toString(), "./Amulet_msd");
			call(first.server.attach(first.config()));
			assertEquals("entry", reason(first));
			first.close();

			// Writes a file into the built project; the second attach must then report a CRC
			// mismatch and terminate.
			Files.write(dir.resolve("output/Amulet_msd/project/_0xFADE"), new byte[] { 'G', 'E', 'M', 'P', 1, 2 });
			call(second.server.attach(second.config()));
			second.awaitOutput("CRC does not match");
			second.await("terminated");
		}
	}

	@Test
	void attachOverASerialPortReadsTheDevice() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			String port = adapter.serialDevice();
			// gemplayer false with a port attaches over the serial device instead of the player.
			call(adapter.server.attach(adapter.config("gemplayer", false, "port", port)));
			assertEquals("entry", reason(adapter));
			assertEquals("42", adapter.variables(adapter.scope("Global")).get("count").getValue());
		}
	}

	@Test
	void launchWithoutDebuggingRunsThePlayerAlone() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			call(adapter.server.launch(adapter.config("noDebug", true)));
			ProcessHandle player = adapter.process.descendants().findFirst().orElseThrow();
			// The player's arguments must end with the device folder and -nodebug.
			assertTrue(String.join(" ", player.info().arguments().orElseThrow()).endsWith("./Amulet_msd -nodebug"));
			assertTrue(player.isAlive());
			assertFalse(adapter.received("initialized"));
			// awaitOutput returns the log once the launch message appears, and no connection must
			// have been attempted by then.
			assertFalse(adapter.awaitOutput("Launch GEMplayer exe").contains("Connecting to address"));
		}
	}

	@Test
	void playerClosingTerminatesTheSession() throws Exception {
		try (AdapterProcess adapter = new AdapterProcess(dir)) {
			adapter.launch();
			// A plain destroy ends the player; the adapter must notice it and send terminated.
			adapter.process.descendants().forEach(ProcessHandle::destroy);
			adapter.await("terminated");
		}
	}
}
