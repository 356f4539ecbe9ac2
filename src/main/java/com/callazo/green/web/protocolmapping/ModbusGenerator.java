/*
 * Assigns Modbus register addresses to BACnet mappings. updateParameters either records a
 * mapping's existing register or, when the register is null or "0", asks generateParameters to
 * pick one. Picked registers and their sizes live in filledRegisters, keyed by start address as a
 * string, so each new allocation skips the addresses recorded since the last reset.
 * generateParameters derives the object type from the BACnet target's node type, chooses holding
 * or input space, and scans that range for the first free block of one or two registers.
 * clearMappings writes "0" back so the mapping counts as unassigned again.
 */
package com.callazo.green.web.protocolmapping;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;

import java.util.Hashtable;

public class ModbusGenerator extends ProtocolMappingGenerator {
    /**
     * Object type codes stored in the modbus_object_type node; getMin, getMax and getSize parse
     * that node's string back into one of these.
     */
    public static final int MODBUS_UNSIGNED_INT = 0;
    public static final int MODBUS_SIGNED_INT = 1;
    public static final int MODBUS_FLOAT = 2;
    public static final int MODBUS_DISCRETE_IN = 3;
    public static final int MODBUS_DISCRETE_OUT = 4;


    /**
     * Display names indexed by the object type codes above.
     */
    public static String[] objectTypeNames = {"unsigned int", "signed int", "float", "discrete in", "discrete out"};

    public static final String MODBUS_REGISTER_REFERENCE = "modbus_register";
    public static final String MODBUS_OBJECT_TYPE_REFERENCE = "modbus_object_type";

    /**
     * Start register as a decimal string, mapped to the number of registers it occupies (1 or 2);
     * replaced on reset.
     */
    Hashtable filledRegisters;


    /**
     * Set by generateParameters before getObjectTypeFromMicroblock reads it; until then it holds
     * Java's default of false.
     */
    boolean doesMasterSupportFloat;


    public ModbusGenerator() {
        protocolRefName = "modbus";
        reset();
    }

    public void reset() {
        filledRegisters = new Hashtable();
    }

    public boolean updateParameters(CoreNode bacnetMappingNode) {
        boolean needsCommit = false;
        CoreNode modbusMappingNode = lookupByProtocol(bacnetMappingNode);
        
        CoreNode registerNode = modbusMappingNode.getExpectedChild(MODBUS_REGISTER_REFERENCE);
        CoreNode objectTypeNode = modbusMappingNode.getExpectedChild(MODBUS_OBJECT_TYPE_REFERENCE);
        
        // Null or "0" means no register yet; any other value is taken as already assigned and only
        // recorded, with floats occupying two registers.
        if (registerNode.getValueString() == null || registerNode.getValueString().equalsIgnoreCase("0")) {
            generateParameters(new Mapping(bacnetMappingNode, true));
            needsCommit = true;
        } else {
            Integer size;
            if (objectTypeNode.getValueString().equalsIgnoreCase(Integer.toString(MODBUS_FLOAT))) {
                size = new Integer(2);
            } else {
                size = new Integer(1);
            }
            filledRegisters.put(registerNode.getValueString(), size);
        }
        // True only when a register was generated, telling the caller the node changed.
        return needsCommit;
    }

    public void generateParameters(Mapping bacnetMapping) {
        CoreNode targetNode = lookupBacnetTarget(bacnetMapping.getMappedNode());

        if (targetNode == null)
            return;
        
        CoreNode modbusMappingNode = lookupByProtocol(bacnetMapping.getMappedNode());
        CoreNode registerNode = modbusMappingNode.getExpectedChild(MODBUS_REGISTER_REFERENCE);
        
        // A null register is treated as unassigned, the same as in updateParameters.
        if (registerNode.getValueString() != null && !registerNode.getValueString().equalsIgnoreCase("0"))
            return;  // Only an unassigned (null or "0") register gets a new reference
        
        CoreEnumeratedNode objectTypeNode = (CoreEnumeratedNode) modbusMappingNode.getExpectedChild(MODBUS_OBJECT_TYPE_REFERENCE);
        BACnetMicroblockAdapter mbAdapt = new BACnetMicroblockAdapter(targetNode);

        // Parameters are placed in the holding register space.
        boolean isHolding = mbAdapt.isParameter();
        
        // Read from the modbus parameters next to the translation table whether
        // the master supports float data; this defaults to true.
        doesMasterSupportFloat = true;
        // The float flag lives in the ipd_modbus_pars sibling of the translation table node.
        CoreNode translationTableNode = getTranslationTableNode(bacnetMapping.getMappedNode());
        CoreNode modbusParametersNode = translationTableNode.getParent().getExpectedChild("ipd_modbus_pars");
        CoreBooleanNode supportFloatDataNode = (CoreBooleanNode)modbusParametersNode.getExpectedChild("fsupportfloatdata");
        try {
            doesMasterSupportFloat = supportFloatDataNode.getValue();
        } catch (CJDataValueException e) {
            // This is not good, but we'll just default it to true.
        }
        
        // Must come after the flag read above, since the analog cases depend on
        // doesMasterSupportFloat.
        int objectType = getObjectTypeFromMicroblock(mbAdapt);
        boolean isFloat = (objectType == MODBUS_FLOAT);
        // Floats go to holding registers whenever the master supports them, even when the block is
        // not a parameter.
        if (doesMasterSupportFloat && isFloat)
            isHolding = true;
        
        // Written before getMin, getMax and getSize, which all read the type back from this node.
        objectTypeNode.setValue(objectType);
        
        int i = getMin(objectTypeNode, isHolding);
            
        // Scan from the range start. Example: for a float (size 2) in holding space with 40001
        // recorded as size 2, i jumps to 40003; if 40004 is recorded, the fit fails, i steps to
        // 40004, finds it and jumps past it.
        while (i <= getMax(objectTypeNode, isHolding)) {
            String intKey = Integer.toString(i);
            Integer currentRegister = (Integer) filledRegisters.get(intKey);
            if (currentRegister != null) {
                i += currentRegister.intValue();
                continue;
            }

            String nextKey = Integer.toString(i + getSize(objectTypeNode) - 1);
            boolean itFits = false;
            // For size 1 the end key equals the start key, which is already known to be free, so
            // the value fits at once.
            if (nextKey.equalsIgnoreCase(intKey)) {
                itFits = true;
            } else {
                itFits = (filledRegisters.get(nextKey) == null);
            }
            
            if (itFits) {
                registerNode.setValueString(intKey);
                filledRegisters.put(intKey, new Integer(getSize(objectTypeNode)));
                break;
            }
            // A failed fit advances to the taken register that blocked it, so the next probe
            // finds that key and skips its whole block.
            i += getSize(objectTypeNode) - 1;
        }
        
        // A break leaves i within range, so only an exhausted scan reaches this and sets the
        // register to "0", unassigned.
        if (i > getMax(objectTypeNode, isHolding))
            registerNode.setValueString("0");
    }




      
    /**
     * Maps the BACnet node type to a Modbus object type; node types not listed fall back to
     * MODBUS_FLOAT even when the master lacks float support.
     */
    protected int getObjectTypeFromMicroblock(BACnetMicroblockAdapter targetMb) {

        CoreNode targetNode = targetMb.getNode();
        switch(targetNode.getNodeType()) {
            case 211:
                // BACnet analog values - these share the same mapping.
            case 212:
            case 213:
                if (doesMasterSupportFloat)
                    return MODBUS_FLOAT;
                if (targetNode.getNodeType() == 212) // 211 and 213 are signed
                    return MODBUS_UNSIGNED_INT;
                return MODBUS_SIGNED_INT;
                
            case 214:
                // Binary value.
            case 215:
                // Binary value.
                return MODBUS_DISCRETE_IN;
            // A binary value that is a parameter becomes a discrete output; otherwise it is a
            // discrete input.
            case 216:
                // Binary value.
                if (targetMb.isParameter())
                    return MODBUS_DISCRETE_OUT;
                return MODBUS_DISCRETE_IN;
                
            case 217:
                // Unsigned counts.
            case 218:
                // Unsigned analog.
            case 219:
                // Unsigned analog.
                return MODBUS_UNSIGNED_INT;
            case 268:
                // Multi-state inputs.
                return MODBUS_DISCRETE_IN;
            
            default:
                break;
        }
        
        return MODBUS_FLOAT;
    }
    
    
    /**
     * Lowest address of the range for the type stored in typeNode: discrete inputs 10001, discrete
     * outputs 1, and every register type 40001 in holding space or 30001 in input space.
     */
    public static int getMin(CoreNode typeNode, boolean isHolding) {
        int retVal = 0;
        
        int typeIndex = Integer.parseInt(typeNode.getValueString());
        
        switch (typeIndex) {
            case MODBUS_DISCRETE_IN:
                retVal =  10001;
                break;
                
            case MODBUS_DISCRETE_OUT:
                retVal =  1;
                break;
                
            default:
                retVal = isHolding ? 40001 : 30001;
                break;
        }
        
        return retVal;
    }




    /**
     * Highest address, matching getMin: 19999, 9999, or 49999 and 39999; the scan in
     * generateParameters stops once it passes this.
     */
    public static int getMax(CoreNode typeNode, boolean isHolding) {
        int retVal = 0;
        
        int typeIndex = Integer.parseInt(typeNode.getValueString());
        
        switch (typeIndex) {
            case MODBUS_DISCRETE_IN:
                retVal =  19999;
                break;
                
            case MODBUS_DISCRETE_OUT:
                retVal =  9999;
                break;
                
            default:
                retVal = isHolding ? 49999 : 39999;
                break;
        }
        
        return retVal;
    }



    /**
     * Floats take two consecutive registers; every other type takes one.
     */
    public static int getSize(CoreNode typeNode) {
        return (Integer.parseInt(typeNode.getValueString()) == MODBUS_FLOAT) ? 2 : 1;
    }

    /**
     * Resets the register to "0", which updateParameters treats as unassigned, and resets the type
     * to "0", the unsigned int code.
     */
    public void clearMappings(CoreNode bacnetMappingNode) {
        CoreNode modbusMappingNode = lookupByProtocol(bacnetMappingNode);
        CoreNode registerNode = modbusMappingNode.getExpectedChild(MODBUS_REGISTER_REFERENCE);

        registerNode.setValueString("0");
        CoreEnumeratedNode objectTypeNode = (CoreEnumeratedNode)
                modbusMappingNode.getExpectedChild(MODBUS_OBJECT_TYPE_REFERENCE);

        objectTypeNode.setValueString("0");
    }
}
