/*
 * Holds one debug symbol as read by the parser: its address, tag, code range, identifier kind,
 * scope, dimension count and name, plus one record per array dimension in dims. SYM_IDENT and
 * SYM_SCOPE give names to the raw byte values stored in ident and scope, and callers compare them
 * through getValue(), as the function lookup does with iFUNCTION (9).
 */
package gem.debugserver.AMX;

import java.util.ArrayList;
import java.util.List;

public class AMX_DBG_SYMBOL
{
    public int address;      // Address or Offset
    public short tag;        // Tag Id
    /**
     * In the function lookup a symbol covers cip when codestart is at or below it and codeend is
     * strictly above it.
     */
    public int codestart;    // Start Scope
    public int codeend;      // End scope
    public byte ident;       // Identifier type
    public byte scope;       // Address scope
    public short dim;        // Is an array? =0 if it isn't
    public String name;      // Symbol Name

    public enum SYM_IDENT
    {
        iVARIABLE(1),
        iREFERENCE(2),
        iARRAY(3),
        iARRAY_REFERENCE(4),
        iFUNCTION(9);

        public final int value;

        SYM_IDENT( int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    public enum SYM_SCOPE
    {
        sGLOBAL(0),
        sLOCAL(1),
        sSTATIC(2);

        public final int value;

        SYM_SCOPE( int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    /**
     * Starts empty, and the parser appends exactly dim records, so a symbol that is not an array
     * keeps an empty list.
     */
    public List<AMX_DBG_SYMDIM> dims = new ArrayList<AMX_DBG_SYMDIM>();

    public AMX_DBG_SYMBOL() {}

    public String toString()
    {
        String ret = "";
        ret += "Address: " + Integer.toHexString(address)+"\n";
        ret += "Tag: "+Integer.toHexString(tag)+"\n";
        ret += "Code Start: " + Integer.toHexString(codestart)+"\n";
        ret += "Code End: " + Integer.toHexString(codeend)+"\n";
        ret += "iDent: " +Integer.toString(ident)+"\n";
        ret += "Scope: "+Integer.toString(scope)+"\n";
        ret += "Dimensions: "+Integer.toHexString(dim)+"\n";
        ret += "Symbol Name: " + name;
        return ret;
    }
}
