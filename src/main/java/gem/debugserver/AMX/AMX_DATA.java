/*
 * Loads an AMX file that carries debug information and answers lookups by code address. parse
 * reads the main header from byte 0, checks its magic and debug flag, rewinds to the start and
 * skips header.size bytes to reach the debug header. It then reads the file, line, symbol, tag,
 * automaton and state tables in that fixed order, each sized by a count in the debug header. Once
 * parsing succeeds, getLine and getFuncName map a code address (cip) to a source line and to the
 * enclosing function. A table whose count is zero or negative stays null, so readers of the lists
 * must check for null.
 */
package gem.debugserver.AMX;

import com.google.common.io.LittleEndianDataInputStream;

import gem.debugserver.LOGGER;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class AMX_DATA
{
    private enum AMX_ERR
    {
        AMX_ERR_NONE,
        AMX_ERR_EXIT,           /* forced exit */
        AMX_ERR_ASSERT,         /* assertion failed */
        AMX_ERR_STACKERR,       /* stack/heap collision */
        AMX_ERR_BOUNDS,         /* index out of bounds */
        AMX_ERR_MEMACCESS,      /* invalid memory access */
        AMX_ERR_INVINSTR,       /* invalid instruction */
        AMX_ERR_STACKLOW,       /* stack underflow */
        AMX_ERR_HEAPLOW,        /* heap underflow */
        AMX_ERR_CALLBACK,       /* no (valid) native function callback */
        AMX_ERR_NATIVE,         /* native function failed */
        AMX_ERR_DIVIDE,         /* divide by zero */
        AMX_ERR_SLEEP,          /* go into sleepmode - code can be restarted */
        AMX_ERR_INVSTATE,       /* invalid state for this access */

        AMX_ERR_MEMORY,         /* out of memory */
        AMX_ERR_FORMAT,         /* invalid file format */
        AMX_ERR_VERSION,        /* file is for a newer version of the AMX */
        AMX_ERR_NOTFOUND,       /* function not found */
        AMX_ERR_INDEX,          /* invalid index parameter (bad entry point) */
        AMX_ERR_DEBUG,          /* debugger cannot run */
        AMX_ERR_INIT,           /* AMX not initialized (or doubly initialized) */
        AMX_ERR_USERDATA,       /* unable to set user data field (table full) */
        AMX_ERR_INIT_JIT,       /* cannot initialize the JIT */
        AMX_ERR_PARAMS,         /* parameter error */
        AMX_ERR_DOMAIN,         /* domain error, expression result does not fit in range */
        AMX_ERR_GENERAL,        /* general error (unknown or unspecific error) */
        AMX_ERR_OVERLAY         /* overlay function not found */
    };

    /**
     * Both headers are null until parse reads them; the File constructor sets every field back to
     * null when parsing fails, but parseFile does not.
     */
    public AMX_HEADER amx_header;
    public AMX_DBG_HEADER dbg_header;

    /**
     * Each list is created with its header count as capacity and filled in stream order; it stays
     * null when that count is not positive.
     */
    public List<AMX_DBG_FILE> dbg_file_table;
    public List<AMX_DBG_LINE> dbg_line_table;
    public List<AMX_DBG_SYMBOL> dbg_symbol_table;
    public List<AMX_DBG_TAG> dbg_tag_table;
    public List<AMX_DBG_MACHINE> dbg_auto_table;
    public List<AMX_DBG_STATE> dbg_state_table;
    /**
     * Set only by the File-based constructors, to the absolute path, and cleared again if parsing
     * fails; parseFile does not touch it.
     */
    public String path;

    /**
     * Dumps both headers and every table to standard output; it stops after one numbered error
     * line if either header is missing, while a null table prints only its banner lines.
     */
    public void print()
    {
        if (amx_header == null)
        {
            System.out.println("Error 1 printing AMX_DATA");
            return;
        }
        if (dbg_header == null)
        {
            System.out.println("Error 2 printing AMX_DATA");
            return;
        }
        System.out.println("=== AMX Header ===");
        System.out.println(amx_header.toString());
        System.out.println("===============================\n");


        System.out.println("=== Debug Header ===");
        System.out.println(dbg_header.toString());
        System.out.println("===============================\n");

        System.out.println("=== File Table ===");
        if( dbg_file_table != null)
        {
            for( AMX_DBG_FILE item : dbg_file_table)
                System.out.println(item.toString());
        }
        System.out.println("===============================\n");

        System.out.println("=== Line Table ===");
        if( dbg_line_table != null)
        {
            for( AMX_DBG_LINE item : dbg_line_table)
                System.out.println(item.toString()+"\n");
        }
        System.out.println("===============================\n");

        System.out.println("=== Symbol Table ===");
        if( dbg_symbol_table != null)
        {
            for( AMX_DBG_SYMBOL item : dbg_symbol_table)
                System.out.println(item.toString()+"\n");
        }
        System.out.println("===============================\n");

        System.out.println("=== Tag Table ===");
        if( dbg_tag_table != null)
        {
            for( AMX_DBG_TAG item : dbg_tag_table)
                System.out.println(item.toString()+"\n");
        }
        System.out.println("===============================\n");

        System.out.println("=== Auto Table ===");
        if( dbg_auto_table != null)
        {
            for( AMX_DBG_MACHINE item : dbg_auto_table)
                System.out.println(item.toString()+"\n");
        }
        System.out.println("===============================\n");


        System.out.println("=== State Table ===");
        if( dbg_state_table != null)
        {
            for( AMX_DBG_STATE item : dbg_state_table)
                System.out.println(item.toString()+"\n");
        }
        System.out.println("===============================\n");
    }

    /**
     * Parses the named file into this object and returns parse's result; an IOException, such as
     * from a file that cannot be opened, gives false.
     */
    public boolean parseFile(String path)
    {
        boolean ret = false;
        try
        {
            final File file = new File(path);
            LittleEndianDataInputStream stream =
                    new LittleEndianDataInputStream(
                        (new BufferedInputStream(new FileInputStream(file)))
                    );
            // Marks byte 0 so that parse can reset() back to the start of the file after the main
            // header has been read.
            stream.mark(0);
            ret = parse( stream);
            stream.close();
            return ret;
        }
        catch (IOException e1)
        {
            return false;
        }
    }

    /**
     * Leaves every field null, for use with parseFile.
     */
    public AMX_DATA()
    {
        null_init();
    }

    private void null_init()
    {
        amx_header = null;
        dbg_header = null;
        dbg_file_table = null;
        dbg_line_table = null;
        dbg_symbol_table = null;
        dbg_tag_table = null;
        dbg_auto_table = null;
        dbg_state_table = null;
        path = null;
    }

    /**
     * Delegates to the File constructor; open and read errors propagate as IOException.
     */
    public AMX_DATA( String path) throws IOException
    {
        this( new File( path));
    }

    public AMX_DATA( Path path) throws IOException
    {
        this( path.toFile());
    }

    /**
     * An IOException from opening the file reaches the caller, while a format error is reported
     * only by every field, path included, being null afterwards.
     */
    public AMX_DATA(File file) throws IOException
    {
        this();
        this.path = file.getAbsolutePath();
        LittleEndianDataInputStream stream =
                new LittleEndianDataInputStream(
                    (new BufferedInputStream(new FileInputStream(file)))
                );
        stream.mark(0);
        if (!parse( stream))
        {
            // Discards whatever parse had filled in before it failed, so a half-parsed object is
            // never left behind.
            null_init();
        }
        stream.close();
    }

    public int getLine(int cip)
    {
        //  Get the Debug Line (the AMX_DBG_LINE->line) table to determine the correct line
        for (int i = dbg_line_table.size() - 1; i >= 0; i--)
        {
            AMX_DBG_LINE dbg_line = dbg_line_table.get( i);
            if (cip >= dbg_line.address) {
                return dbg_line.line;
            }
        }
        return -1;
    }

    /**
     * Returns the name of the first symbol whose ident is iFUNCTION (9) and whose range holds cip,
     * with codestart inclusive and codeend exclusive; it returns null when none matches. The
     * symbol table must be non-null.
     */
    public String getFuncName( int cip)
    {
        for (AMX_DBG_SYMBOL symbol : this.dbg_symbol_table)
        {
            if (symbol.ident == AMX_DBG_SYMBOL.SYM_IDENT.iFUNCTION.getValue())
            {
                if (cip >= symbol.codestart && cip < symbol.codeend)
                {
                    return symbol.name;
                }
            }
        }

        return null;
    }

    /**
     * Fills the fields in stream order and returns false at the first failure, so anything parsed
     * before that point stays set.
     */
    private boolean parse( LittleEndianDataInputStream stream)
    {
        amx_header = parse_amx_header( stream);
        if (amx_header == null)
        {
            LOGGER.error("ERROR: AMX missing header...");
            return false;
        }

        // Ok, by now we have the Basic AMX Header data: version, sizeof cell, flags

        // Make sure it has debug symbols
        if ((amx_header.flags & AMX_HEADER._FLAGS.DEBUG.getValue()) == 0)
        {
            // The debug tables are read from the bytes after the main image, so a file compiled
            // without them cannot be mapped.
            LOGGER.error("ERROR: AMX missing debug symbols, Recompile for debug...");
            return false;
        }

        try
        {
            // The main header has already been read, so the stream goes back to the mark at byte
            // 0; amx_header.size is then taken as the offset of the debug header from the start of
            // the file.
            stream.reset();
            // seek holds the total number of bytes skipped; skipped starts at 1 so the loop
            // condition does not stop on its first check.
            int seek, skipped = 1;
            int file_size = amx_header.size;
            // skipBytes may skip fewer bytes than asked, so the loop repeats until it has covered
            // the full size, or until a call skips 0 bytes at end of file.
            for( seek = stream.skipBytes(file_size);
                seek < file_size && skipped > 0;
                seek += skipped)
            {
                skipped = stream.skipBytes(file_size - seek);
            }
            // A short total means the file ended before the debug header.
            if( seek != file_size)
            {
                LOGGER.error("Error seeking AMX debug header\nRead "+Integer.toString(seek)+" bytes vs "+
                             Integer.toString(file_size)+" bytes");
                return false;
            }
        }
        catch( IOException e)
        {
            LOGGER.error(e.getMessage());
            return false;
        }

        // Parse the debug header
        this.dbg_header = parse_debug_header( stream);
        if (this.dbg_header == null)
        {
            LOGGER.error("Error parsing AMX debug header...");
            return false;
        }

        // At this point, start parsing the different tables starting with the file table
        if (this.dbg_header.files > 0 )
        {
            // The tables follow one another in the stream with no offsets, so these blocks must
            // keep this order; reading one table out of turn would misread every table after it.
            this.dbg_file_table = new ArrayList<AMX_DBG_FILE>( this.dbg_header.files);
            if (!read_file_table( stream))
            {
                LOGGER.error("Error parsing AMX File Table...");
                return false;
            }
        }

        // Line Table
        if(this.dbg_header.lines > 0 )
        {
            this.dbg_line_table = new ArrayList<AMX_DBG_LINE>(this.dbg_header.lines);
            if (!read_line_table( stream))
            {
                LOGGER.error("Error parsing AMX Line Table...");
                return false;
            }
        }

        // Symbol Table
        if (this.dbg_header.symbols > 0 )
        {
            this.dbg_symbol_table = new ArrayList<AMX_DBG_SYMBOL>(this.dbg_header.symbols);
            if (!read_symbol_table( stream))
            {
                LOGGER.error("Error parsing AMX Symbol Table...");
                return false;
            }
        }

        if( this.dbg_header.tags > 0 )
        {
            this.dbg_tag_table = new ArrayList<AMX_DBG_TAG>(this.dbg_header.tags);
            if (!read_tag_table( stream))
            {
                LOGGER.error("Error parsing AMX Tag Table");
                return false;
            }
        }

        if( this.dbg_header.automatons > 0 )
        {
            this.dbg_auto_table = new ArrayList<AMX_DBG_MACHINE>(this.dbg_header.automatons);
            if (!read_auto_table( stream))
            {
                LOGGER.error("Error parsing AMX Autos Table");
                return false;
            }
        }

        if( this.dbg_header.states > 0 )
        {
            this.dbg_state_table = new ArrayList<AMX_DBG_STATE>(this.dbg_header.states);
            if (!read_state_table( stream))
            {
                LOGGER.error("Error parsing AMX State Table");
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the main header field by field in file order as little-endian values: a 4-byte size, a
     * 2-byte unsigned magic, two single bytes, two shorts and twelve ints, 60 bytes in all. It
     * returns null on a short read or a magic mismatch, printing the reason to standard output
     * rather than to LOGGER.
     */
    private AMX_HEADER parse_amx_header( LittleEndianDataInputStream stream)
    {
        AMX_HEADER hdr = new AMX_HEADER();

        try
        {
            hdr.size = stream.readInt();
            hdr.magic = stream.readUnsignedShort();
            hdr.file_version = stream.readByte();
            hdr.amx_version = stream.readByte();

            hdr.flags = stream.readShort();
            hdr.defsize = stream.readShort();
            hdr.cod = stream.readInt();
            hdr.dat = stream.readInt();
            hdr.hea = stream.readInt();
            hdr.stp = stream.readInt();
            hdr.cip = stream.readInt();
            hdr.publics = stream.readInt();
            hdr.natives = stream.readInt();
            hdr.libraries = stream.readInt();
            hdr.pubvars = stream.readInt();
            hdr.tags = stream.readInt();
            hdr.nametable = stream.readInt();
            hdr.overlays = stream.readInt();
        }
        catch( IOException e)
        {
            System.out.println(e.getMessage());
            return null;
        }
        if( hdr.magic != AMX_HEADER._MAGIC)
        {
            System.out.println("Invalid Magic: "+Integer.toHexString(hdr.magic) +" != "+Integer.toHexString(AMX_HEADER._MAGIC));
            return null;
        }

        return hdr;
    }

    /**
     * Reads the 22-byte debug header: a 4-byte size, a 2-byte magic, two bytes, the flags and six
     * table counts as signed shorts. A count above 32767 comes back negative, and parse then skips
     * that table.
     */
    private AMX_DBG_HEADER parse_debug_header( LittleEndianDataInputStream stream)
    {
        AMX_DBG_HEADER hdr = new AMX_DBG_HEADER();

        try
        {
            hdr.size = stream.readInt();
            // Read unsigned because the expected value 0xf1ef has its top bit set; a signed short
            // would come back negative and never equal the int constant.
            hdr.magic = stream.readUnsignedShort();
            hdr.file_version = stream.readByte();
            hdr.amx_version = stream.readByte();
            hdr.flags = stream.readShort();
            hdr.files = stream.readShort();
            hdr.lines = stream.readShort();
            hdr.symbols = stream.readShort();
            hdr.tags = stream.readShort();
            hdr.automatons = stream.readShort();
            hdr.states = stream.readShort();
       }
        catch( IOException e)
        {
            System.out.println(e.getMessage());
            return null;
        }
        if( hdr.magic != AMX_DBG_HEADER._MAGIC)
        {
            System.out.println("Invalid Magic: "+ Integer.toHexString(hdr.magic)+" != "+ Integer.toHexString(AMX_DBG_HEADER._MAGIC));
            return null;
        }

        return hdr;
    }

    /**
     * Each entry is a 4-byte address followed by a NUL-terminated name. The loop returns false at
     * the first short read and leaves the entries read so far in the list.
     */
    private boolean read_file_table( LittleEndianDataInputStream stream)
    {
        for (int i = 0; i < this.dbg_header.files; i++)
        {
            AMX_DBG_FILE file = new AMX_DBG_FILE();
            try
            {
                file.address = stream.readInt();
                file.name = streamReadString(stream);
            }
            catch( IOException e)
            {
                System.out.println(e.getMessage());
                return false;
            }
            this.dbg_file_table.add(file);
        }
        return true;
    }

    private boolean read_line_table( LittleEndianDataInputStream stream)
    {
        for (int i=0; i < this.dbg_header.lines; i++)
        {
            AMX_DBG_LINE line = new AMX_DBG_LINE();
            try
            {
                line.address = stream.readInt();
                line.line    = stream.readInt() + 1; // +1 because debugging starts at index 1 not 0.
            }
            catch( IOException e)
            {
                return false;
            }
            this.dbg_line_table.add( line);
        }
        return true;
    }

    private boolean read_symbol_table( LittleEndianDataInputStream stream)
    {
        for (int i = 0; i < this.dbg_header.symbols; i ++)
        {
            AMX_DBG_SYMBOL sym = new AMX_DBG_SYMBOL();

            try
            {
                // Fixed part of each symbol: 4 + 2 + 4 + 4 + 1 + 1 + 2 = 18 bytes, then the name,
                // then dim dimension records of 6 bytes each.
                sym.address = stream.readInt();
                sym.tag = stream.readShort();
                sym.codestart = stream.readInt();
                sym.codeend = stream.readInt();
                sym.ident = stream.readByte();
                sym.scope = stream.readByte();
                sym.dim = stream.readShort();
                sym.name = streamReadString(stream);

                // A dim of zero or less reads no dimension records, so the symbol keeps an empty
                // dims list.
                for (int j = 0; j < sym.dim; j++)
                {
                    AMX_DBG_SYMDIM dimension = new AMX_DBG_SYMDIM();
                    dimension.tag = stream.readShort();
                    dimension.size = stream.readInt();
                    sym.dims.add(dimension);
                }
            }
            catch( IOException e)
            {
                return false;
            }
            this.dbg_symbol_table.add(sym);
        }
        return true;
    }

    private boolean read_tag_table( LittleEndianDataInputStream stream)
    {
        for (int i = 0; i < this.dbg_header.tags; i++)
        {
            AMX_DBG_TAG tag = new AMX_DBG_TAG();
            try
            {
                tag.tag = stream.readShort();
                tag.name = streamReadString(stream);
            }
            catch( IOException e)
            {
                return false;
            }
            this.dbg_tag_table.add(tag);
        }
        return true;
    }

    private boolean read_auto_table( LittleEndianDataInputStream stream)
    {
        for (int i=0; i < this.dbg_header.automatons; i++)
        {
            AMX_DBG_MACHINE auto = new AMX_DBG_MACHINE();
            try
            {
                auto.automaton = stream.readShort();
                auto.address = stream.readInt();
                auto.name = streamReadString(stream);
            }
            catch( IOException e)
            {
                return false;
            }

            this.dbg_auto_table.add(auto);
        }
        return true;
    }

    private boolean read_state_table( LittleEndianDataInputStream stream)
    {
        for (int i=0; i < this.dbg_header.states; i++)
        {
            AMX_DBG_STATE state = new AMX_DBG_STATE();
            try
            {
                state.state = stream.readShort();
                state.automaton = stream.readShort();
                state.name = streamReadString(stream);
            }
            catch( IOException e)
            {
                return false;
            }
            this.dbg_state_table.add(state);
        }
        return true;
    }

    /**
     * Appends one byte at a time until a NUL byte and returns the text trimmed. Each signed byte
     * is cast to char, so only ASCII bytes map to themselves. The NUL is appended too and trim()
     * removes it, along with any leading or trailing spaces and control characters: for the bytes
     * "main" NUL, the result is "main". An EOFException before the NUL reaches the caller, which
     * treats it as a table read failure.
     */
    private String streamReadString( LittleEndianDataInputStream stream) throws IOException
    {
        String ret = "";

        char character;
        do
        {
            character = (char) stream.readByte();
            ret += character;
        }
        while( character != '\0');
        ret = ret.trim();
        return ret;
    }
};
