/*
 * Checks that AMX_DATA rejects three damaged copies of the sample's main.amx: one with the debug
 * flag cleared, one with a bit of the magic flipped, and one cut to a third of its length. Each
 * copy must give no header and no line table, and within ten seconds, so a damaged file cannot
 * leave the reader looping.
 */
package gem.debugserver;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import gem.debugserver.AMX.AMX_DATA;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmxDataTest {
	@TempDir
	Path dir;

	@Test
	void aFileWithoutDebugInformationWithABadMagicOrTruncatedIsRefused() throws Exception {
		Path amx = AdapterProcess.sample(dir).resolve("main.amx");
		byte[] image = Files.readAllBytes(amx);
		// The undamaged image must have a line table, so a later null comes from the damage.
		assertNotNull(new AMX_DATA(amx).dbg_line_table);
		byte[] noDebug = image.clone();
		noDebug[8] &= ~0x02; // the DEBUG flag
		byte[] badMagic = image.clone();
		// Flips the lowest bit of the byte at offset 4.
		badMagic[4] ^= 0x01;
		byte[] truncated = Arrays.copyOf(image, image.length / 3); // ends before the header's size
		for (byte[] refused : new byte[][] { noDebug, badMagic, truncated }) {
			Files.write(amx, refused);
			// Preemptive timeout aborts the read after ten seconds instead of hanging the test
			// run.
			AMX_DATA data = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> new AMX_DATA(amx));
			assertNull(data.amx_header);
			assertNull(data.dbg_line_table);
		}
	}
}
