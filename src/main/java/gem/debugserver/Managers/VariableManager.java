package gem.debugserver.Managers;

import gem.debugserver.AMX.AMX_DATA;
import gem.debugserver.AMX.AMX_DBG_SYMBOL;
import gem.debugserver.AMX.AMX_DBG_SYMDIM;
import gem.debugserver.AMX.AMX_DBG_TAG;
import gem.debugserver.LOGGER;
import gem.debugserver.StoppedState;
import gem.debugserver.Stub.StubConnection;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemRead;
import gem.debugserver.Stub.StubProtocol.Responses.ResponseMemWrite;
import gem.debugserver.data.GemVariable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.lsp4j.debug.ValueFormat;
import org.eclipse.lsp4j.debug.Variable;

public class VariableManager {
    
    private static int _variablesReference = 1;
    
    public static int getVarRef() { return _variablesReference; }
    public static int incVarRef() { return _variablesReference++; }
    
    // Contains GemVariable List for a variable reference...
    private Map<Integer, List<GemVariable>> variables = new HashMap<>();
    private GemValueFormat _valueFormat = null;
    private ValueFormat _writeFormat = null;
    
    public VariableManager() {
    }
    
    public void buildVariables(StoppedState state, AMX_DATA amx) {
        int cip = state.cip;
        List<AMX_DBG_SYMBOL> amx_symbols = getVarSymbols(amx, cip);
        List<GemVariable> local_variables = new ArrayList<>();
        List<GemVariable> global_variables = new ArrayList<>();
        List<GemVariable> static_variables = new ArrayList<>();
        for(AMX_DBG_SYMBOL symbol : amx_symbols) {
            int sym_scope = symbol.scope;
            GemVariable converted_var = symbol2Variable(symbol, amx, state.frm);
            if(AMX_DBG_SYMBOL.SYM_SCOPE.sGLOBAL.getValue() == sym_scope)
                global_variables.add(converted_var);
            else if(AMX_DBG_SYMBOL.SYM_SCOPE.sLOCAL.getValue() == sym_scope)
                local_variables.add(converted_var);
            else if(AMX_DBG_SYMBOL.SYM_SCOPE.sSTATIC.getValue() == sym_scope)
                static_variables.add(converted_var);
        }
        variables.put(ScopeManager.getLocalRef(), local_variables);
        variables.put(ScopeManager.getGlobalRef(), global_variables);
        variables.put(ScopeManager.getStaticRef(), static_variables);
    }
    
    public GemVariable readArrayIndex(GemVariable variable, Integer index, StubConnection stub) {
        if(variable == null)
            return null;
        int address = variable.getCip();
        int offset = variable.getOffset();
        GemVariable child = variable.children.get(index);
        if(!variable.readRelative()) {
            child.setCip(address + offset);
            return child;
        } else {
            int count = variable.children.size();
            int[] values = read_dimensions(stub, address + offset, count);
            if(values != null) {
                for(int i = 0; i < variable.children.size(); i++) {
                    GemVariable c = variable.children.get(i);
                    int parent_address = address + offset + (i * 4);
                    int relative_offset = values[i + 1]; // 0 address. 1.. counted values
                    c.setCip(parent_address);
                    c.setOffset(relative_offset);
                }
                return child;
            }
        }
        return null;
    }
    
    public void readVariable(GemVariable variable, StubConnection stub) {
        String value = "";
        int address = variable.getCip();
        int offset = variable.getOffset();
        int count = variable.getCellCount();
        LOGGER.trace("Reading addr: 0x" + Integer.toHexString(address) + 
                     " + 0x" + Integer.toHexString(offset) +
                     " count: 0x" + Integer.toHexString(count));
        if(!variable.hasDimensions()) { // Standard Case
            // Read value....
            value = readMemValue(stub, variable, address+ offset, count);
            LOGGER.trace("Value: " + value);
        } else { // Arrays: resolve the children's addresses
            count = variable.children.size();
            if(variable.readRelative()) {
                int[] values = read_dimensions(stub, address + offset, count);
                if(values != null) {
                    for(int i = 0; i < variable.children.size(); i++) {
                        GemVariable child = variable.children.get(i);
                        int parent_address = address + offset + (i * 4);
                        int relative_offset = values[i + 1]; // 0 address. 1.. counted values
                        child.setCip(parent_address);
                        child.setOffset(relative_offset);
                    }
                }
            } else {
                for(GemVariable child : variable.children)
                    child.setCip(address + offset);
            }
        }
        LOGGER.trace("");

        if(value == null)
            value = "null";
        if(Objects.equals(variable.getType(), "String")) {
            int end = value.indexOf("\u0000");
            if(end >= 0) {
                value = value.substring(0, end);
            }
        }
        variable.setValue(value);
        variable.setMemoryReference(Integer.toString(address + offset));
    }
    
    public List<Variable> readVariables(int variablesReference, StubConnection stub) {
        List<GemVariable> in_list = variables.get(variablesReference);
        List<Variable> out_list = new ArrayList<>();
        if(in_list != null) {
            for(GemVariable variable : in_list) {
                LOGGER.trace("Variable ref: " + Integer.toString(variablesReference) + " Name: " + variable.getName());
                readVariable(variable, stub);
                out_list.add(variable);
            }
        }
        return out_list;
    }
    
    public List<GemVariable> getVariables(int variablesReference) {
        return variables.get(variablesReference);
    }

    public GemVariable setVariable(GemVariable setVar, int[] data, StubConnection stub) {
        if((data != null)&&(writeVariable(stub, setVar, data))) {
            // Resolve values here...
            String data_in = readMemValue(stub, setVar, setVar.getCip()+ setVar.getOffset(), data.length);
            if(data_in != null) {
                if(Objects.equals(setVar.getType(), "String")) {
                    int end = data_in.indexOf("\u0000");
                    if(end >= 0) {
                        data_in = data_in.substring(0, end);
                    }
                }
                setVar.setValue(data_in);
            }
            return setVar;
        }
        return null;
    }

    private List<AMX_DBG_SYMBOL> getVarSymbols(AMX_DATA amx, Integer frame_cip){
        List<AMX_DBG_SYMBOL> symbols = new ArrayList<>();
      
        if(amx == null)
            return symbols;
        
        for(AMX_DBG_SYMBOL symbol : amx.dbg_symbol_table) {
            int sym_ident = symbol.ident;
            if((AMX_DBG_SYMBOL.SYM_IDENT.iFUNCTION.getValue() != sym_ident)) {
                if(frame_cip >= symbol.codestart && frame_cip <= symbol.codeend) {                    
                    symbols.add(symbol);            
                }
            }
        }
        
        return symbols;
    }
    
    private GemVariable symbol2Variable(AMX_DBG_SYMBOL symbol, AMX_DATA amx, int frm) {
        GemVariable var = new GemVariable();
        var.setName(symbol.name);
        var.setValue("");
        var.setType(tagToType(symbol.tag, amx));
        // address + frame if local...
        int address = symbol.address;
        if(symbol.scope == AMX_DBG_SYMBOL.SYM_SCOPE.sLOCAL.getValue())
            address += frm;
        var.setCip(address);
        int dimensions = symbol.dim;
        if(dimensions > 0) {
            // Special cases
            if(var.getType().equals("String") && dimensions == 1) {
                var.setCellCount(symbol.dims.get(0).size);
                return var;
            }
            var.setVariablesReference(_variablesReference++);
            var.setIndexedVariables(dimensions);
        
            var.addChildren(createDimensions(var, symbol.dims));
            variables.put(var.getVariablesReference(), var.children);
        }
        return var;
    }
    
    private String tagToType(short tag, AMX_DATA amx) {
        String tag_name = null;
        // Find the tag in the list 
        for(AMX_DBG_TAG dbg_tag : amx.dbg_tag_table) {
            if(tag == dbg_tag.tag)
                tag_name = dbg_tag.name;
        }
        if(tag_name == null)
            return "NULL";
        tag_name = tag_name.replace("\u0000", "");
        if(tag_name.equals("_"))
            return "cell";
        return tag_name;
    }
    
    private Collection<? extends GemVariable> createDimensions(GemVariable base_var, List<AMX_DBG_SYMDIM> dims) {
        List<GemVariable> out_list = new ArrayList<>();
        
        AMX_DBG_SYMDIM dim_1 = dims.get(0);
        int base_address = base_var.getCip();
        int dims_count = dims.size();
        base_var.setDimensions(dims_count);
        String type = base_var.getType();
        
        if(dims_count == 1) {
            createBottomDimension(out_list, dim_1.size, base_address, type);
        } else if(dims_count == 2) {
            base_var.setRelative(true);
            AMX_DBG_SYMDIM dim_2 = dims.get(1);
            createMiddleDimension(out_list, dim_1.size, dim_2.size, base_address, type);
        } else if(dims_count == 3) {
            base_var.setRelative(true);
            AMX_DBG_SYMDIM dim_2 = dims.get(1);
            AMX_DBG_SYMDIM dim_3 = dims.get(2);
            createTopDimension(out_list, dim_1.size, dim_2.size, dim_3.size, base_address, type);
        }
        
        return out_list;
    }

    private void createBottomDimension(List<GemVariable> out_list, int size, int base_address, String type){
        for(int i = 0; i < size; i++) {
            GemVariable element = new GemVariable();
            element.setCip(base_address);
            element.setOffset(i * 4);
            element.setType(type);
            element.setValue("");
            element.setName("[" + Integer.toString(i) + "]");
            out_list.add(element);
        }
    }

    private void createMiddleDimension(List<GemVariable> out_list, int middle_size, int bottom_size, int base_address, String type) {
        for(int i = 0; i < middle_size; i++) {
                GemVariable middle = new GemVariable();
                middle.setName("[" + Integer.toString(i) + "]");
                middle.setCip(base_address);
                if(type.equals("String")) {
                    middle.setType(type);
                    middle.setCellCount(bottom_size);                    
                } else {
                    middle.setVariablesReference(_variablesReference++);
                    middle.setIndexedVariables(bottom_size);
                    middle.setDimensions(1);
                
                    List<GemVariable> bottom = new ArrayList<>();
                    createBottomDimension(bottom, bottom_size, base_address, type);
                    middle.addChildren(bottom);
                    variables.put(middle.getVariablesReference(), middle.children);
                }
                out_list.add(middle);
        }
    }

    private void createTopDimension(List<GemVariable> out_list, int top_size, int middle_size, int bottom_size, int base_address, String type) {
        for(int i = 0; i < top_size; i++) {
            GemVariable top = new GemVariable();
            top.setName("[" + Integer.toString(i) + "]");
            top.setCip(base_address);
            top.setVariablesReference(_variablesReference++);
            top.setIndexedVariables(middle_size);
            top.setDimensions(2);
            top.setRelative(true);
            List<GemVariable> middle = new ArrayList<>();
            createMiddleDimension(middle, middle_size, bottom_size, base_address, type);
            top.addChildren(middle);
            variables.put(top.getVariablesReference(), top.children);
            out_list.add(top);
        }
    }
    
    private String readMemValue(StubConnection stub, GemVariable variable, int address, int count) {
        ResponseMemRead read = stub.request_MemRead(address, count);
        String value = null;
        if((read != null) && read.validated()) {
            int[] values = read.getValues();
            value = formatVariable(values, variable);
        }
        return value;
    }

    private int[] read_dimensions(StubConnection stub, int address, int count) {
        ResponseMemRead read = stub.request_MemRead(address, count);
        if((read != null) && read.validated()) {
            int[] values = read.getValues();
            // Values should be length count + 1
            if(values.length == count + 1)
                return values;
        }
        return null;
        
    }
    
    private String formatVariable(int[] values, GemVariable variable) {
        if((values != null) && (values.length > 1)) {
            String value = "NULL";
            switch(variable.getType()) {
                case "cell":
                    value = formatIntValue(values[1]);
                    break;
                case "Float":
                    float fvalue = Float.intBitsToFloat(values[1]);
                    value = Float.toString(fvalue);
                    break;
                case "String":
                    value = "";
                    for (int i = 1; i < values.length; i++) {
                        int int32 = values[i];
                        Byte[] bytes = { (byte)(int32 >>> 24), (byte)(int32 >>> 16), (byte)(int32 >>> 8), (byte)(int32 & 0xFF) };
                        for(int j = 0; j < 4; j++) {
                            value += (char)(bytes[j] & 0xFF);
                            if(bytes[j] == 0)
                                break;
                        }
                    }                 
                    break;
                case "bool":
                    value = (values[1] > 0) ? "true" : "false";
                    break;
                default:
                    value = formatIntValue(values[1]);
                    break;
            }
            return value;
        }
        return "NULL";
    }
    
    private String formatIntValue(int value) {
        String format = "%d";
        if(_valueFormat != null)
            if(_valueFormat.getHex())
                 format = "0x%02x";
            else if(_valueFormat.getBinary()) {
                format="b%s";
                return String.format(format, 
                    Integer.toBinaryString(value));
            }
        return String.format(format, value);
    }

    private boolean writeVariable(StubConnection stub, GemVariable variable, int[] data_out) {
        ResponseMemWrite memWrite = stub.request_MemWrite(variable.getCip() + variable.getOffset(), data_out);
        if((memWrite != null) && memWrite.validated()) {
            return true; // We wrote the memory
        }
        return false;
    }
    
    
    //*********************************************************************************
    // Format conversions
    public void setHex(boolean b){
        if(_valueFormat == null)
            _valueFormat = new GemValueFormat();
        _valueFormat.setHex(b);
        _valueFormat.setBinary(false);
    }
    
    public void setBinary(boolean b) {
        if(_valueFormat == null)
            _valueFormat = new GemValueFormat();
        _valueFormat.setHex(false);
        _valueFormat.setBinary(b);
    }
    
    public void setDecimal(boolean b) {
        if(_valueFormat == null)
            _valueFormat = new GemValueFormat();
        _valueFormat.setHex(!b);
        _valueFormat.setBinary(!b);       
    }
}
