package gem.debugserver.AMX;

/**
 * Automaton entry. The field order matches the read order in the file.
 */
public class AMX_DBG_MACHINE {
    public short automaton;           // Automaton ID
    public int address;               // Start address of the automaton in the code
    public String name;                // Name of the automaton

    public String toString()
    {
        String ret = "";
        ret += "Automaton: " + Integer.toHexString(automaton)+"\n";
        ret += "Address: " + Integer.toHexString(address)+"\n";
        ret += "Name: " + name;
        return ret;
    }
}
