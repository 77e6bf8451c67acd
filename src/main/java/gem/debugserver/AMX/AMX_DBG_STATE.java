/*
 * One state-table entry that links a state ID to its automaton and name; its toString output
 * begins with a blank line.
 */
package gem.debugserver.AMX;

public class AMX_DBG_STATE {
    public short state;                // State ID
    public short automaton;            // Automaton ID
    public String name;                 // State name

    public String toString()
    {
        String ret = "";
        ret += "\nState: " + Integer.toHexString(state)+"\n";
        ret += "Automaton: "+Integer.toHexString(automaton)+"\n";
        ret += "Name: " + name;
        return ret;
    }
}
