package gem.debugserver.Managers;

import org.eclipse.lsp4j.debug.ValueFormat;

/*
    This class was created to handle the "Binary Data" option on the value 
    format.
*/

public class GemValueFormat extends ValueFormat {
    /**
     * Null means the client did not ask for binary formatting.
     */
    private Boolean binary;

    public Boolean getBinary() {
        return binary;
    }

    public void setBinary(Boolean binary) {
        this.binary = binary;
    }
}
