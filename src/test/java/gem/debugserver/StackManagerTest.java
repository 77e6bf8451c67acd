package gem.debugserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gem.debugserver.AMX.AMX_DATA;
import gem.debugserver.Managers.StackManager;
import gem.debugserver.data.GemPageData;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.lsp4j.debug.StackFrame;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StackManagerTest {
	@TempDir
	Path dir;

	@Test
	void theCallStackIsWalkedThroughTheSavedFramesUpToTheEntry() throws Exception {
		Path output = AdapterProcess.sample(dir);
		AMX_DATA data = new AMX_DATA(output.resolve("main.amx"));
		GemPageData page = new GemPageData("main", dir, 1, 0);
		page.createLineLookup(output.resolve("main.p").toString());
		Map<String, GemPageData> pages = Map.of("main", page);
		// Each frame saves the caller's frm, then the return address; a zero frm ends the walk
		MemoryStub stub = new MemoryStub();
		stub.cells.put(0x100, 0x120);
		stub.cells.put(0x104, 0x18); // main, line 16
		stub.cells.put(0x120, 0x140);
		stub.cells.put(0x124, 0x38); // update, line 10
		StoppedState state = new StoppedState();
		state.updateStoppedState(0, 0x40, 0x100, 0xF0, 0x48, data, pages); // update, line 11

		List<StackFrame> frames = new StackManager().buildCallstack(state, data, null, stub, pages);
		assertEquals(List.of("update", "main", "update"), frames.stream().map(StackFrame::getName).collect(Collectors.toList()));
		assertEquals(List.of(11, 16, 10), frames.stream().map(StackFrame::getLine).collect(Collectors.toList()));
		assertEquals(0x140, StackManager.callstackStoppedStates.get(frames.get(2).getId()).frm);
	}
}
