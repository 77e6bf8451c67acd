package gem.debugserver.AMX;

/**
 * Debug-info header read right after the AMX image. The field order matches the on-disk layout.
 */
public class AMX_DBG_HEADER
{
    public int size;           // size of this structure
    public int magic;          // signature, must be 0xf1ef
    public byte file_version;  // file version
    public byte amx_version;   // required version of the AMX
    public short flags;
    public short files;         // number of entries in the "file" table
    public short lines;         // number of entries in the "line" table
    public short symbols;       // number of entries in the "symbol" table
    public short tags;          // number of entries in the "tag name" table
    public short automatons;    // number of entries in the "automaton" table
    public short states;        // number of entries in the "state" table

    /**
     * Expected debug signature, checked after reading. The magic field is read unsigned, so the
     * comparison holds.
     */
    public static final int _MAGIC = 0xf1ef;

    /**
     * All fields start at zero. Counts stay zero unless the parse sets them, and then no tables
     * are read.
     */
    public AMX_DBG_HEADER()
    {
        size = 0;
        magic = 0;
        file_version = 0;
        amx_version = 0;
        flags = 0;
        files = 0;
        lines = 0;
        symbols = 0;
        tags = 0;
        automatons = 0;
        states = 0;
    }

    public String toString()
    {
        String ret = "";
        ret += "Size: "+Integer.toHexString(size)+"\n";
        ret += "Magic: "+Integer.toHexString(magic)+"\n";
        ret += "File Version: "+Integer.toHexString(file_version)+"\n";
        ret += "AMX Version: "+Integer.toHexString(amx_version)+"\n";
        ret += "Flags: "+Integer.toHexString(flags)+"\n";
        ret += "Num Files: "+Integer.toString(files)+"\n";
        ret += "Num Lines: "+Integer.toString(lines)+"\n";
        ret += "Num Symbols: "+Integer.toString(symbols)+"\n";
        ret += "Num Tags: "+Integer.toString(tags)+"\n";
        ret += "Num Automations: "+Integer.toString(automatons)+"\n";
        ret += "Num States: "+Integer.toString(states);
        return ret;
    }
}
