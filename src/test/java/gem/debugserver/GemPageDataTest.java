/*
 * Unit tests of GemPageData's line mapping and breakpoint table, and of DebugSession setting
 * breakpoints on a page split over several AMX files. The breakpoint table tests build AMX_DATA by
 * hand, while the others use the sample project. The last test swaps in a RecordingStub through
 * reflection, so no device or player is needed.
 */
package gem.debugserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gem.debugserver.AMX.AMX_DATA;
import gem.debugserver.AMX.AMX_DBG_FILE;
import gem.debugserver.AMX.AMX_DBG_LINE;
import gem.debugserver.data.GemPageData;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.lsp4j.debug.Breakpoint;
import org.eclipse.lsp4j.debug.Source;
import org.eclipse.lsp4j.debug.SourceBreakpoint;
import org.eclipse.lsp4j.debug.services.IDebugProtocolClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GemPageDataTest {
	@TempDir
	Path dir;

	@Test
	void markedListingLinesMapToGsfLinesBothWays() throws Exception {
		GemPageData page = new GemPageData("main", dir, 1, 0);
		String listing = AdapterProcess.sample(dir).resolve("main.p").toString();
		// Counting open descriptors before and after shows whether createLineLookup closes the
		// listing; this MXBean exists only on Unix-like systems.
		UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		long open = os.getOpenFileDescriptorCount();
		page.createLineLookup(listing);
		assertEquals(open, os.getOpenFileDescriptorCount()); // the listing is closed again
		assertEquals(15, page.gsf2PawnLine(14)); // listing line 13, numbered from 3
		assertEquals(14, page.pawn2gsfLine(15));
		assertNull(page.gsf2PawnLine(12)); // a closing brace carries no marker
		assertNull(page.pawn2gsfLine(13));
	}

	private static AMX_DATA amx(Object... fileNamesAndAddresses) {
		AMX_DATA data = new AMX_DATA();
		data.dbg_file_table = new ArrayList<>();
		for (int i = 0; i < fileNamesAndAddresses.length; i += 2) {
			AMX_DBG_FILE file = new AMX_DBG_FILE();
			file.name = (String) fileNamesAndAddresses[i];
			file.address = (Integer) fileNamesAndAddresses[i + 1];
			data.dbg_file_table.add(file);
		}
		data.dbg_line_table = new ArrayList<>();
		int[][] lines = { { 0x00, 3 }, { 0x20, 10 }, { 0x30, 11 }, { 0x40, 20 } };
		for (int[] entry : lines) {
			AMX_DBG_LINE line = new AMX_DBG_LINE();
			line.address = entry[0];
			line.line = entry[1];
			data.dbg_line_table.add(line);
		}
		return data;
	}

	@Test
	void theBreakpointTableHoldsTheLinesOfThePagesOwnCodeRange() {
		GemPageData page = new GemPageData("main", null, 1, 0);
		assertEquals(Set.of(10, 11), page.build_breakpoint_table(amx("other.p", 0x00, "C:\\gem\\main.p", 0x20, "last.p", 0x40)));
		// A file included at the page's start address: the entry after it ends the range
		assertEquals(Set.of(10, 11), page.build_breakpoint_table(amx("other.p", 0x00, "main.p", 0x20, "inc.p", 0x20, "last.p", 0x40)));
		assertEquals(Set.of(10, 11, 20), page.build_breakpoint_table(amx("other.p", 0x00, "main.p", 0x20)));
	}

	@Test
	void aPageCompiledIntoSeveralAmxFilesTakesBreakpointsFromAllOfThem() throws Exception {
		Path output = AdapterProcess.sample(dir);
		// part1.amx: the sample with its first line entry moved to the declaration of count (gsf 2)
		ByteBuffer image = ByteBuffer.wrap(Files.readAllBytes(output.resolve("main.amx"))).order(ByteOrder.LITTLE_ENDIAN);
		// Overwrites one little-endian int of the copied image with 5, leaving the rest unchanged.
		image.putInt(image.getInt(0) + 22 + 4 + "main.p\0".length() + 4, 5);
		Files.write(output.resolve("part1.amx"), image.array());
		// Page main spans AMX indexes 0 to 1, listed as part0 from main.amx and part1 from
		// part1.amx.
		Files.writeString(output.resolve("pages.json"), "{\"pages\": [{\"name\": \"main\", \"id\": 1, \"pageMin\": 0, \"pageMax\": 1},"
				+ " {\"name\": \"part0\", \"id\": 2, \"index\": 0, \"amx\": \"main.amx\"},"
				+ " {\"name\": \"part1\", \"id\": 3, \"index\": 1, \"amx\": \"part1.amx\"}]}");
		// An empty client, since no events are checked.
		DebugSession session = new DebugSession(new IDebugProtocolClient() {
		});
		assertTrue(session.loadWorkspace(dir, output));
		RecordingStub stub = new RecordingStub();
		// The private stub field is replaced through reflection so that the breakpoints reach
		// RecordingStub.
		Field field = DebugSession.class.getDeclaredField("stub");
		field.setAccessible(true);
		field.set(session, stub);

		SourceBreakpoint[] lines = new SourceBreakpoint[3];
		int[] gsf = { 2, 14, 3 };
		for (int i = 0; i < 3; i++) {
			lines[i] = new SourceBreakpoint();
			lines[i].setLine(gsf[i]);
		}
		Source source = new Source();
		source.setName("main.gsf");
		Breakpoint[] set = session.setBreakpoints(lines, source);
		assertTrue(set[0].isVerified()); // from part1.amx
		assertTrue(set[1].isVerified()); // from main.amx
		assertFalse(set[2].isVerified());
		assertEquals(List.of(5, 14), stub.breakpointLines);
	}
}
