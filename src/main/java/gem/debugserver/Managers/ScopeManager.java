/*
 * Builds the Local, Global and Static scopes for a stack frame, giving each a new variables
 * reference from VariableManager. The scopes live in static fields, so every instance and the
 * static getters share the most recent build. The getters and getScopes depend on buildScopes
 * having run first.
 */
package gem.debugserver.Managers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.lsp4j.debug.Scope;
import org.eclipse.lsp4j.debug.StackFrame;

public class ScopeManager {
    
    private static Scope localScope;
    private static Scope globalScope;
    private static Scope staticScope; //TODO should I combine globals and statics...

    public static Integer getLocalRef() {
        return localScope.getVariablesReference();
    }

    public static Integer getGlobalRef() {
        return globalScope.getVariablesReference();
    }
    
    public static Integer getStaticRef() {
        return staticScope.getVariablesReference();
    }

    public List<Scope> buildScopes(StackFrame frame) {

        List<Scope> scopes = new ArrayList<>();

        // The references are drawn in this order, so Local gets the first incVarRef value, then
        // Global, then Static.
        localScope = makeLocalScope(frame);
        globalScope = makeGlobalScope(frame);
        staticScope = makeStaticScope(frame);

        scopes.add(localScope);
        scopes.add(globalScope);
        scopes.add(staticScope);

        return scopes;
    }

    /**
     * Returns the scopes from the last build without drawing new references; before any build the
     * list holds three nulls.
     */
    public List<Scope> getScopes() {

        List<Scope> scopes = new ArrayList<>();

        scopes.add(localScope);
        scopes.add(globalScope);
        scopes.add(staticScope);

        return scopes;
    }

    private Scope makeStaticScope(StackFrame frame) {
        return makeScope("Static", VariableManager.incVarRef(), frame);
    }

    private Scope makeGlobalScope(StackFrame frame) {
        return makeScope("Global", VariableManager.incVarRef(), frame);
    }

    private Scope makeLocalScope(StackFrame frame) {
        return makeScope("Local", VariableManager.incVarRef(), frame);
    }

    /**
     * Each scope copies the frame's line and source, so all three point at the same location.
     */
    private Scope makeScope(String name, int variablesReference, StackFrame frame) {
        Scope scope = new Scope();
        scope.setName(name);
        scope.setLine(frame.getLine());
        scope.setExpensive(false);
        scope.setSource(frame.getSource());
        scope.setVariablesReference(variablesReference);
        return scope;
    }
}
