/*
 * Describes one page: its name, its id, either a single index or an index range, and an lsp4j
 * Source for name + ".gsf" under a root folder. createLineLookup scans a generated pawn file for
 * LineStart and LineEnd markers and fills two maps between gsf and pawn line numbers, which
 * gsf2PawnLine and pawn2gsfLine then query. The maps stay empty until createLineLookup runs.
 * build_breakpoint_table uses the AMX debug file and line tables to gather the line numbers whose
 * code lies in this page's address range.
 */
package gem.debugserver.data;

import gem.debugserver.AMX.AMX_DATA;
import gem.debugserver.AMX.AMX_DBG_FILE;
import gem.debugserver.AMX.AMX_DBG_LINE;
import gem.debugserver.LOGGER;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.lsp4j.debug.Source;

public class GemPageData
{
	/**
	 * Stays null when the constructor gets a null root.
	 */
	private Source loadedSource;
	private String name;
	private Integer id;
	/**
	 * Only the single-index constructor or setIndex sets index, and only the range constructor
	 * sets min_index and max_index, so the unused form stays null.
	 */
	private Integer index;
	private Integer min_index;
	private Integer max_index;
	
	/**
	 * Pawn/GSF line lookups
	 */
	public Map<Integer, Integer> pawn_line_lookup = new LinkedHashMap<Integer, Integer>();
	/**
	 * Inverse of pawn_line_lookup. When a Start and an End marker carry the same gsf number,
	 * pawn_line_lookup keeps only the last pawn line put, while this map keeps an entry for each
	 * pawn line.
	 */
	public Map<Integer, Integer> gsf_line_lookup = new LinkedHashMap<Integer, Integer>();
	public Set<Integer> line_table = null;
	
	private GemPageData()
	{
		index = null;
		loadedSource = null;
		min_index = null;
		max_index = null;
	}
	
	public GemPageData(String name, Path root, Integer page_id, Integer page_index){
		this();
		index = page_index;
		this.name = name;
		id = page_id;
		if(root != null) {
			// For example, name "main" under root /w gives the path /w/main.gsf and the display
			// name main.gsf.
			String nameExt = name + ".gsf";
			Path path = root.resolve(nameExt);
			loadedSource = new Source();
			loadedSource.setPath(path.toAbsolutePath().toString());
			loadedSource.setName(nameExt);
		}
	}
	
	/**
	 * Range form: sets min_index and max_index, while index stays null until setIndex is called.
	 */
	public GemPageData(String name, Path root, Integer page_id, Integer min_index, Integer max_index) {
		this();
		this.min_index = min_index;
		this.max_index = max_index;
		this.name = name;
		id = page_id;
		if(root != null) {
			String nameExt = name + ".gsf";
			Path path = root.resolve(nameExt);
			loadedSource = new Source();
			loadedSource.setPath(path.toAbsolutePath().toString());
			loadedSource.setName(nameExt);
		}
	}
	
	/**
	 * Fills both maps from the generated pawn file. Numbering starts at 3, so the file's first
	 * line maps to pawn line 3. On an IOException the error is logged and the maps keep whatever
	 * was read before it.
	 */
	public void createLineLookup(String pawn_path) {
		
		try (FileInputStream fs = new FileInputStream(pawn_path);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fs))) {
			String fileLine;
			int pawn_line = 3;
			
			while((fileLine = reader.readLine()) != null)
			{
				Integer gsf_line = regexMatch(fileLine);
				if (gsf_line != null) {
					pawn_line_lookup.put(gsf_line,  Integer.valueOf(pawn_line));
					gsf_line_lookup.put(Integer.valueOf(pawn_line),  gsf_line);
				}
				// Incremented for every line, matched or not, so pawn numbers follow physical
				// lines.
				pawn_line++;
			}
		} catch (IOException e) {
			LOGGER.error("Failed to read " + pawn_path + ": " + e.getMessage());
			return;
		}
	}
	private Integer regexMatch(String line)
	{
		Integer linenum = null;
		Pattern pattern = Pattern.compile("/\\*Line((Start)|(End)):(\\d+) page:\\w+ \\*/");
		Matcher matcher = pattern.matcher(line);
		if (matcher.find())
		{
		    String find = matcher.group(4);
		    if(find != null)
		    	try {linenum =  Integer.parseInt(find);} catch(NumberFormatException e) {return null;}
		}
		return linenum;
	}
	
	public Integer gsf2PawnLine(int gsfLine)
	{
		try{
			// Returns null when no marker named this gsf line; the int is boxed to Integer for the
			// lookup.
			return pawn_line_lookup.get(gsfLine);
		}catch (IndexOutOfBoundsException e) {
			return null;
		}catch (NullPointerException e) {
			return null;
		}
		
	}
	public Integer pawn2gsfLine(int pLine) {
		try{
			return gsf_line_lookup.get(pLine);
		}catch (IndexOutOfBoundsException e) {
			return null;
		}catch (NullPointerException e) {
			return null;
		}
	}
	public Source getSource() {return loadedSource;}
	public void setSource(Source s) {loadedSource = s;}
	public Integer getID() {return id;}
	public Integer getIndex() {return index;}
	public void setIndex(Integer index) {this.index = index;}
	
	/**
	 * Returns line numbers whose code addresses fall in this page's range, or an empty set for
	 * null data or no matching file entry.
	 */
	public Set<Integer> build_breakpoint_table(AMX_DATA data) {
		// The TreeSet keeps line numbers sorted and merges duplicates when several addresses map
		// to one line.
		Set<Integer> ret = new TreeSet<>();
		
		if(data == null) return ret;
		
		List<AMX_DBG_FILE> files = data.dbg_file_table;
		List<AMX_DBG_LINE> lines = data.dbg_line_table;
		
		int line_index = 0;
		int start_address = 0, file_index = 0;
		Integer end_address = null;
		AMX_DBG_FILE check;
		
		for(; file_index < files.size(); file_index++)
		{
			check = files.get(file_index);
			
			// Strips everything up to the last backslash, then the final extension:
			// "C:\src\main.p" becomes "main". Forward slashes are left in place.
			String check_name = check.name.replaceFirst(".+\\\\", "");
			check_name = check_name.replaceFirst("[.][^.]+$", "");
			
			if(!this.name.equals(check_name)) continue;
			
			start_address = check.address;
			// The end address is the next entry's address; if that entry shares the start address,
			// the one after it is used. With no such entry, end_address stays null and the scan
			// runs to the end of the table.
			if(file_index+1 < files.size()) {
				check = files.get(file_index+1);
				if(check.address != start_address) {
					end_address = check.address;
				}else if(file_index+2 < files.size()){
					check = files.get(file_index+2);
					end_address = check.address;
				}
			}
			// Breaking here keeps file_index below files.size(), which is how the check below
			// tells a match from none.
			break;
		}
		
		// If no file entry matches, the AMX holds no code of this page
		if(file_index == files.size()) return ret;
		
		AMX_DBG_LINE line;
		// Finds the first line entry at or above start_address; later entries are then taken in
		// table order without rechecking the lower bound.
		for(line_index = 0; line_index < lines.size(); line_index++)
		{
			line = lines.get(line_index);
			if(line.address >= start_address) {
				break;
			}
		}
		for(; line_index < lines.size(); line_index++) 
		{
			line = lines.get(line_index);
			
			// The range is half-open: with start 100 and end 250, entries at 100..249 are kept and
			// the one at 250 stops the loop.
			if(end_address != null && line.address >= end_address.intValue()) {
				break;
			}

			ret.add(line.line);
		}
		return ret;
	}
	
	public Integer getMinIndex() {return min_index;}
	public Integer getMaxIndex() {return max_index;}
	public String getName() {return name;}
	}
