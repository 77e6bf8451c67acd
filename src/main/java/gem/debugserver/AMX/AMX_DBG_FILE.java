package gem.debugserver.AMX;

/**
 * One file-table entry, which covers code from its address up to the next entry's address.
 */
public class AMX_DBG_FILE {
    public int address;       // Start address in code where this file is included
    public String name;        // Full Path of the file that is included

    public String toString()
    {
        String ret = "";
        ret += "Address: "+Integer.toHexString(address)+"\n";
        ret += "File: "+name;
        return ret;
    }
}
