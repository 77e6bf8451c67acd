/*
 * Holds the fields of an AMX file header as public mutable values, starts them all at zero, and
 * renders them as a readable dump. The _MAGIC constant and the _FLAGS bit values are there to
 * compare against the magic and flags fields once other code has filled them in.
 */
package gem.debugserver.AMX;

public class AMX_HEADER {

    public int size; // Size of file
    public int magic; // AMX Magic
    public byte file_version; // Version of the file
    public byte amx_version; // Version required to run the program
    public short flags; // Flag parameter(s)
    public short defsize; // Size of each record in the publics/natives/etc tables
    public int cod; // position of AMX code section
    public int dat;
    public int hea;
    public int stp;
    public int cip;

    public int publics;
    public int natives;
    public int libraries;
    public int pubvars;
    public int tags;
    public int nametable;
    public int overlays;

    /**
     * Package-private, so only classes in this package can create a header; each assignment
     * restates Java's default of zero.
     */
    AMX_HEADER() {
        size = 0;
        magic = 0;
        file_version = 0;
        amx_version = 0;
        flags = 0;
        defsize = 0;
        cod = 0;
        dat = 0;
        hea = 0;
        stp = 0;
        cip = 0;

        publics = 0;
        natives = 0;
        libraries = 0;
        pubvars = 0;
        tags = 0;
        nametable = 0;
        overlays = 0;
    }

    @Override
    public String toString() {
        // Every field is printed in hex except defsize, which is decimal; byte and short fields
        // widen to int first, so a negative value such as a flags of (short)0x8000 prints as
        // ffff8000.
        return "Size: " + Integer.toHexString(size)
                + "\nMagic: " + Integer.toHexString(magic)
                + "\nFile Version: " + Integer.toHexString(file_version)
                + "\nAMX Version: " + Integer.toHexString(amx_version)
                + "\nFlags: " + Integer.toHexString(flags)
                + "\nDefSize: " + Integer.toString(defsize)
                + "\nCOD: " + Integer.toHexString(cod)
                + "\nDAT: " + Integer.toHexString(dat)
                + "\nHEA: " + Integer.toHexString(hea)
                + "\nSTP: " + Integer.toHexString(stp)
                + "\nCIP: " + Integer.toHexString(cip)
                + "\n\nOffsets..."
                + "\nPublic Functions Table: " + Integer.toHexString(publics)
                + "\nNative Functions Table: " + Integer.toHexString(natives)
                + "\nLibrary Table: " + Integer.toHexString(libraries)
                + "\nPublic Variable Table: " + Integer.toHexString(pubvars)
                + "\nPublic Tag Table: " + Integer.toHexString(tags)
                + "\nName Table: " + Integer.toHexString(nametable)
                + "\nOverlay Table: " + Integer.toHexString(overlays);
    }

    public static final int _MAGIC = 0xf1e0;

    /**
     * Each constant holds one distinct bit, so several can be tested against the flags field at
     * once with a bitwise AND.
     */
    public enum _FLAGS {
        OVERLAY(0x01),
        DEBUG(0x02), //  symbolic information (debug) 
        NOCHECKS(0x04), //  no array bounds checking, no "break" check 
        SLEEP(0x08), //  allow sleep opcode (needs debugging support in the host) 
        CRYPT(0x10),
        DSEG_INIT(0x20),
        SYSREQN(0x0800),
        NTVREG(0x1000),
        JITC(0x2000),
        verifying(0x4000),
        INIT(0x8000);

        private int value;

        private _FLAGS(int value) {
            this.value = value;
        }

        /**
         * The cast keeps the low 16 bits, so INIT's 0x8000 comes back as -32768, the same value
         * that bit gives when read from the short flags field.
         */
        public short getValue() {
            return (short) this.value;
        }
    }
}
