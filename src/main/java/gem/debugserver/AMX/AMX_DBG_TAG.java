/*
 * Maps a numeric tag identifier to its name as read from the tag table; toString prints the ID in
 * hex.
 */
package gem.debugserver.AMX;

public class AMX_DBG_TAG {
    public short tag;                            // Tag unique identifier
    public String name;                          // Tag name

    public String toString() {
        String ret = "";
        ret += "ID: " + Integer.toHexString(tag)+"\n";
        ret += "Tag Name: " + name;
        return ret;
    }
}
