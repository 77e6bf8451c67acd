/*
 * One array-dimension record of a symbol, holding the dimension's tag and size, read as six bytes.
 */
package gem.debugserver.AMX;

public class AMX_DBG_SYMDIM {
    public short tag;                 // Array dimension tag
    public int size;                  // Array dimension size

    public String toString()
    {
        String ret = "";
        ret += "\tTag: "+Integer.toHexString(tag)+"\n";
        ret += "\tSize: "+Integer.toString(size);
        return ret;
    }
}
