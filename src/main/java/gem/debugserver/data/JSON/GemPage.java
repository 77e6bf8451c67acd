package gem.debugserver.data.JSON;

import java.nio.file.Path;

/**
 * One compiled page as the compiler lists it in the output folder's pages.json. A page compiled
 * into several AMX files gives pageMin and pageMax instead of index.
 */
public class GemPage {
	private String name;
	/**
	 * Boxed so that a key absent from pages.json reads as null rather than zero.
	 */
	private Integer id;
	private Integer index;
	private Integer pageMin;
	private Integer pageMax;
	private String amx;
	// The output folder the AMX path is relative to; set by GemJSONReader
	transient Path output;

	public String getName() {
		return name;
	}

	public Integer getID() {
		return id;
	}

	public Integer getIndex() {
		return index;
	}

	public Integer getPageMin() {
		return pageMin;
	}

	public Integer getPageMax() {
		return pageMax;
	}

	/**
	 * The page's AMX file resolved against the output folder, or null when the page names none.
	 */
	public Path getAMXPath() {
		if (amx == null)
			return null;
		// output is set only by GemJSONReader; a page built another way throws
		// NullPointerException here.
		return output.resolve(amx);
	}
}
