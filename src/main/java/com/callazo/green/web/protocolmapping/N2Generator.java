/*
 * Assigns N2 object IDs to BACnet mappings, where each ID is unique only within its object type.
 * updateParameters records an existing nonzero ID, or calls generateParameters when the ID is null
 * or "0". Both store the mapping node in filledObjectIds under a "type_id" key built by
 * generateHashKey. generateParameters sets the object type from the BACnet target's node type,
 * then takes the lowest ID from 1 to 255 whose key has not been recorded since the last reset.
 */
package com.callazo.green.web.protocolmapping;

import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreEnumeratedNode;
import com.callazo.green.core.data.CoreNode;

import java.util.Hashtable;

public class N2Generator extends ProtocolMappingGenerator {
            
    /**
     * Object type codes written into the wN2ObjType node, so they form the first part of each hash
     * key.
     */
    public static int N2_ANALOG_IN = 0;
    public static int N2_BINARY_IN = 1;
    public static int N2_ANALOG_OUT = 2;
    public static int N2_BINARY_OUT = 3;
    public static int N2_DATA_FLOAT = 4;
    public static int N2_DATA_INT = 5;
    public static int N2_DATA_BYTE = 6;
    
    public static String[] objectTypeNames = {
            "analog in",
            "analog out",
            "binary in",
            "binary out",
            "data float",
            "data int",
            "data byte",
    };

    public static final String N2_OBJECT_ID_REFERENCE = "rN2ObjID";
    public static final String N2_OBJECT_TYPE_REFERENCE = "wN2ObjType";

    /**
     * Maps "type_id" keys to the mapping node holding that pair; replaced on reset.
     */
    Hashtable filledObjectIds;


    public N2Generator() {
        protocolRefName = "n2";
        reset();
    }

    public void reset() {
        filledObjectIds = new Hashtable();
    }

    public boolean updateParameters(CoreNode bacnetMappingNode) {
        boolean needsCommit = false;
        CoreNode n2MappingNode = lookupByProtocol(bacnetMappingNode);
        CoreNode objectIdNode = n2MappingNode.getExpectedChild(N2_OBJECT_ID_REFERENCE);
        
        // Null or "0" means no ID yet; a return of true tells the caller the node was changed.
        if (objectIdNode.getValueString() == null || objectIdNode.getValueString().equalsIgnoreCase("0")) {
            generateParameters(new Mapping(bacnetMappingNode, true));
            needsCommit = true;
        } else {
            // Generation only avoids IDs recorded here or generated earlier since the last reset.
            filledObjectIds.put(generateHashKey(n2MappingNode), n2MappingNode);
        }
        
        return needsCommit;
    }

    public void generateParameters(Mapping bacnetMapping) {
        CoreNode n2MappingNode = lookupByProtocol(bacnetMapping.getMappedNode());
        
        CoreNode objectIdNode = n2MappingNode.getExpectedChild(N2_OBJECT_ID_REFERENCE);
        
        // A null ID falls through to generation, as in the Modbus check.
        if (objectIdNode.getValueString() != null && !objectIdNode.getValueString().equalsIgnoreCase("0"))
            return;  // Object ID reference already in place
        
        CoreNode targetNode = lookupBacnetTarget(bacnetMapping.getMappedNode());

        if (targetNode == null)
            return;
        
        CoreEnumeratedNode objectTypeNode = (CoreEnumeratedNode) n2MappingNode.getExpectedChild(N2_OBJECT_TYPE_REFERENCE);
        BACnetMicroblockAdapter mbAdapt = new BACnetMicroblockAdapter(targetNode);
        
        // Set first, because both the probe key and generateHashKey read the type back from this
        // node.
        objectTypeNode.setValue(getObjectTypeFromMicroblock(mbAdapt));

        int i = 1;

        // Example: with type 4 and keys 4_1 and 4_2 recorded, IDs 1 and 2 are skipped, and 3 is
        // assigned and recorded as 4_3, the same key just probed.
        while (i <= 255) {
            String hashKey = objectTypeNode.getValueString() + "_" + Integer.toString(i);
            if (filledObjectIds.get(hashKey) == null) {
                objectIdNode.setValueString(Integer.toString(i));
                filledObjectIds.put(generateHashKey(n2MappingNode), n2MappingNode);
                break;
            }
            i++;
        }
        
        // Reached only when all 255 IDs of this type are taken; "0" leaves the mapping unassigned.
        if (i > 255)
            objectIdNode.setValueString("0");
    }

    /**
     * Maps the BACnet node type to an N2 object type; 216 depends on whether the block is a
     * parameter, and any type not listed becomes N2_DATA_FLOAT.
     */
    protected int getObjectTypeFromMicroblock(BACnetMicroblockAdapter targetMb) {
        CoreNode targetNode = targetMb.getNode();

        switch(targetNode.getNodeType()) {
            case 211:
                return N2_ANALOG_IN;
            case 212:
                // Cal type.
                return N2_ANALOG_OUT;
            case 213:
                // Adjust type.
                return N2_DATA_FLOAT;
            case 214:
                // Binary value.
                return N2_BINARY_IN;
            case 215:
                // Binary value.
                return N2_BINARY_OUT;
            case 216:
                // Binary value.
                if (targetMb.isParameter())
                    return N2_BINARY_OUT;
                return N2_BINARY_IN;
            
            case 217:
                // Unsigned counts.
                return N2_ANALOG_IN;
            case 218:
                // Unsigned analog.
                return N2_ANALOG_OUT;
            case 219:
                // Unsigned analog.
                return N2_DATA_INT;
            
            case 268:
                // Multi-state inputs.
                return N2_BINARY_IN;
                
        }
        
        return N2_DATA_FLOAT;
    }
    

    /**
     * Builds "type_id" from the node's two children; for example, type "1" and ID "7" give "1_7".
     */
    public static String generateHashKey(CoreNode node) {
        CoreNode objTypeNode = node.getExpectedChild(N2_OBJECT_TYPE_REFERENCE);
        CoreNode objIdNode =
                node.getExpectedChild(N2_OBJECT_ID_REFERENCE);
        
        String objType = objTypeNode.getValueString();
        String objId = objIdNode.getValueString();
        
        StringBuffer buff = new StringBuffer(objType);
        buff.append("_");
        buff.append(objId);
        return buff.toString();
    }

    /**
     * Only the ID is reset to "0", which updateParameters treats as unassigned; the object type is
     * left as it is.
     */
    public void clearMappings(CoreNode bacnetMappingNode) {
        CoreNode n2MappingNode = lookupByProtocol(bacnetMappingNode);
        CoreNode objectIdNode = n2MappingNode.getExpectedChild(N2_OBJECT_ID_REFERENCE);

        objectIdNode.setValueString("0");
    }
}
