/*
 * Extends the lsp4j Variable with cip, offset, cell count, dimension and relative fields, all
 * given non-null defaults by the constructor. It also holds a list of child variables whose size
 * addChild and addChildren mirror into indexedVariables.
 */
package gem.debugserver.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.lsp4j.debug.Variable;

public class GemVariable extends Variable {
	private Integer cip;
	private Integer offset;
	private Integer cell_count;
	
	/**
	 * Public and mutable: adding to it directly skips the indexedVariables update that addChild
	 * and addChildren perform.
	 */
	public List<GemVariable> children = new ArrayList<GemVariable>();
	
	private Integer dimensions;
	
	private Boolean relative;

	
	public GemVariable()
	{
		cip = 0;
		cell_count = 1;
		offset = 0;
		dimensions = 0;
		relative = false;
	}
	
	public void setCip(int address) {
		cip = address;
	}
	
	public Integer getCip() {
		return cip;
	}
	
	public void setOffset(int val)
	{
		offset = val;
	}
	public Integer getOffset()
	{
		return offset;
	}
	
	public void setCellCount(int value) {
		cell_count = value;
	}
	
	public Integer getCellCount() {
		// Falls back to 1 if the field is ever null; the constructor and the int setter never
		// leave it null.
		if(cell_count == null) return 1;
		return cell_count;
	}
	
	public void addChild(GemVariable child) {
		this.children.add(child);
		this.setIndexedVariables(this.children.size());
	}
	
	public void addChildren(Collection<? extends GemVariable> vars) {
		this.children.addAll(vars);
		this.setIndexedVariables(this.children.size());
	}
	
	public void setDimensions(int dim) {
		dimensions = dim;
	}
	
	public boolean hasDimensions() {
		// Zero or a negative count both mean no dimensions.
		return dimensions != null && dimensions > 0;
	}
	
	public int dimsCount() {
		return dimensions;
	}
	
	public void setRelative(boolean val) {
		relative = val;
	}
	
	public boolean readRelative() {
		return relative;
	}
}
