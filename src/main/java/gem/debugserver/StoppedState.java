/*
 * Records where an AMX program has stopped and maps that position to a page's source and line.
 * updateStoppedState stores the five raw values first. It then picks the included file covering
 * cip, strips the directory and extension from that file's name to find the page, and converts the
 * AMX line into that page's line. It returns false when any step fails; source and gsf_line then
 * keep their earlier values, except that a null data sets gsf_line to 0, and a failed page lookup
 * leaves page null.
 */
package gem.debugserver;

import gem.debugserver.AMX.AMX_DATA;
import gem.debugserver.AMX.AMX_DBG_FILE;
import gem.debugserver.data.GemPageData;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.eclipse.lsp4j.debug.Source;

public class StoppedState
{
    public int      pageIndex;
    public int      cip;
    public int      frm;
    public int      stk;
    public int      hea;
    public Integer  gsf_line;
    public Source   source;
    public GemPageData page;

    public boolean updateStoppedState(int       new_index,
                                      int       new_cip,
                                      int       new_frm,
                                      int       new_stk,
                                      int       new_hea,
                                      AMX_DATA  data,
                                      Map<String, GemPageData> map_pages)
    {
        cip = new_cip;
        pageIndex = new_index;
        frm = new_frm;
        stk = new_stk;
        hea = new_hea;

        if (data == null)
        {
            LOGGER.error("AMX_DATA null. Failed to get AMX file at index: " + Integer.toString(pageIndex));
            gsf_line = 0;
            return false;
        }

        List<AMX_DBG_FILE> files = data.dbg_file_table;
        String name = "";
        if( files == null || files.isEmpty())
            return false;

        // Takes the last file whose start address is at or below cip, assuming ascending
        // addresses: for files starting at 0x00, 0x40 and 0x90 and cip 0x50, the loop stops at
        // 0x90 and keeps the 0x40 entry. The first file is used even when cip lies below its
        // address.
        AMX_DBG_FILE match = files.get(0);
        for( int i = 1; i < files.size(); i++)
        {
            AMX_DBG_FILE file = files.get(i);
            if (cip < file.address)
                break;
            match = file;
        }
        {
            Path match_path;
            try
            {
                match_path = Paths.get(match.name);
            }
            catch (InvalidPathException e)
            {
                return false;
            }

            // Removes the directory and the last extension: "pages/main.p" becomes "main" and
            // "a.b.c" becomes "a.b". The result is the key into map_pages.
            name = match_path.getFileName().toString().replaceFirst("[.][^.]+$", "");
            page = map_pages.get(name);
            if (page == null)
                return false;       // Page does not exist

            source = page.getSource();

            // getLine gives -1 when cip precedes every line entry, and that value is passed on to
            // pawn2gsfLine unchanged.
            int pawnLine = data.getLine(cip);
            gsf_line = page.pawn2gsfLine(pawnLine);
            return true;
        }
    }
}
