/*
 * Parses pages.json in the given output folder with Gson into GemPage objects, stamps each one
 * with that folder so its AMX path can be resolved, and keeps the list. A missing file, bad JSON
 * or no "pages" array is only logged and leaves the list null, so callers check isRead before
 * using getPages.
 */
package gem.debugserver.data.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import gem.debugserver.LOGGER;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Reads the list of compiled pages from pages.json in the compiler's output folder:
 * {"pages": [{"name": "main", "id": 1, "index": 0, "amx": "main.amx"}]}
 */
public class GemJSONReader {
	/**
	 * Gson target for the top-level object; only its "pages" array is mapped.
	 */
	private static class PagesFile {
		List<GemPage> pages;
	}

	/**
	 * Stays null after any failure in the constructor.
	 */
	private List<GemPage> pages = null;

	public GemJSONReader(Path output) {
		Path path = output.resolve("pages.json");
		try (Reader reader = Files.newBufferedReader(path)) {
			PagesFile file = new Gson().fromJson(reader, PagesFile.class);
			// Gson returns null for an empty document, and a document without "pages" leaves the
			// field null.
			if (file == null || file.pages == null) {
				LOGGER.error("No pages listed in " + path.toString());
				return;
			}
			// output is transient, so Gson never fills it; without this step getAMXPath would call
			// resolve on null.
			for (GemPage page : file.pages) {
				page.output = output;
			}
			pages = file.pages;
		} catch (IOException | JsonParseException e) {
			LOGGER.error("Failed to read " + path.toString() + ": " + e.getMessage());
		}
	}

	public boolean isRead() {
		return pages != null;
	}

	public List<GemPage> getPages() {
		return pages;
	}
}
