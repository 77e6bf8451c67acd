/*
 * Argument bean pairing a variables reference with a variable name and a format string. The name
 * and format setters reject null through lsp4j Preconditions, but the getters return null until
 * those setters run.
 */
package gem.debugserver.data;

import org.eclipse.lsp4j.debug.util.Preconditions;
import org.eclipse.lsp4j.jsonrpc.validation.NonNull;
import org.eclipse.xtext.xbase.lib.Pure;

public class FormatArgs {
	  private int variablesReference;

	  @NonNull
	  private String name;

	  @NonNull
	  private String format;

	  @Pure
	  public int getVariablesReference() {
	    return variablesReference;
	  }

	  public void setVariablesReference(int variablesReference) {
	    this.variablesReference = variablesReference;
	  }

	  @Pure
	  @NonNull
	  public String getName() {
	    return name;
	  }

	  public void setName(@NonNull String name) {
		  // Rejects null instead of storing it, so a value read back after this call honours the
		  // @NonNull contract.
		  this.name = Preconditions.checkNotNull(name, "name");
	  }

	  @Pure
	  @NonNull
	  public String getFormat() {
	    return format;
	  }

	  public void setFormat(@NonNull String format) {
	    this.format = Preconditions.checkNotNull(format, "format");
	  }
}
