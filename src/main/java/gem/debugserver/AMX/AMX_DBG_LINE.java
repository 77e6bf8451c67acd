/*
 * One line-table entry pairing a code address with its source line, stored one-based by the
 * reader.
 */
package gem.debugserver.AMX;

public class AMX_DBG_LINE {
    public int address;
    public int line;

    public String toString()
    {
        String ret = "";
        ret += "Address: "+Integer.toHexString(address)+"\n";
        ret += "Line: "+Integer.toString(line);
        return ret;
    }
}
