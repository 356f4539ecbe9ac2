package com.callazo.green.web.protocolmapping;

import com.callazo.green.core.data.BACnetMicroblockAdapter;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;

/**
 * Base for per-protocol generators; each protocol's row is found under the protocol child by the
 * same reference name as the BACnet row.
 */
public abstract class ProtocolMappingGenerator
{
    String protocolRefName; // The name of the protocol.  This may be changed in the derived class constructors

    /**
     * Find the node for this protocol.
     *
     * @param bacnetMappingNode  This can be a bacnet mapping node of the bacnet_object_reference.
     * @return  The protocol mapping node.
     */
    protected CoreNode lookupByProtocol(CoreNode bacnetMappingNode)
    {
        // Relies on the mapping node being exactly two levels below the table, so a bobjref node
        // cannot be passed in here even though the javadoc allows it.
        return getTranslationTableNode(bacnetMappingNode).getExpectedChild(protocolRefName).getExpectedChild(bacnetMappingNode.getReferenceName());
    }

    /**
     * Find the node for bacnet mappings
     *
     * @param protocolMappingNode This can be any protocol mapping node or the bobjref node.
     * @return  The bacnet mapping node.
     */
    protected CoreNode lookupBacnetMapping(CoreNode protocolMappingNode)
    {
        return getTranslationTableNode(protocolMappingNode).getExpectedChild("bacnet").getExpectedChild(protocolMappingNode.getReferenceName());
    }

    /**
     * Get the translation table node from the specified mapping node.
     *
     * @param mappingNode This can be a mapping node of any type or the bobjref.  Any node in the translation
     *                    table will work.
     * @return  The translation table node.
     */
    protected CoreNode getTranslationTableNode(CoreNode mappingNode)
    {
        // Correct only for a row node, whose parent is a protocol node and whose grandparent is
        // the table; passing any deeper node returns the wrong ancestor.
        return mappingNode.getParent().getParent();
    }

    /**
     * This will get the target node for this point if it exists.
     *
     * @param bacnetMappingNode  This can be a bacnet mapping node of the bacnet_object_reference.
     * @return  The target node or null if it does not exist.
     */
    protected CoreNode lookupBacnetTarget(CoreNode bacnetMappingNode)
    {
        CoreNode targetNode = null;
        CoreNode nextRef = bacnetMappingNode.getExpectedChild("bacnet_object_reference");
        String target = nextRef.getValueString();
        if (target != null && target.length() != 0)
        {
            try
            {
                // Only expression evaluation is tried here; unlike ProtocolMapper, there is no
                // fallback to the device cache, so a target that cannot be evaluated gives null.
                targetNode = nextRef.evalToNode(target);
            }
            catch (CoreExpressionException e)
            {
                // Do nothing
            }
        }
        return targetNode;
    }

    /**
     * This method can be used to correct any parameter settings.
     *
     * @param bacnetMappingNode  This can be a bacnet mapping node of the bacnet_object_reference.
     * @return True if an update is needed, false otherwise.
     */
    public abstract boolean updateParameters(CoreNode bacnetMappingNode);

    /**
     * This will generate any parameters for this point.
     *
     * @param bacnetMappingNode  The mapping for this point.
     */
    public abstract void generateParameters(Mapping bacnetMappingNode);

    /**
     * Reset and get ready to process the next mapping requests.
     *
     */
    public abstract void reset();

    /**
     * Determine the network specific type of this microblock.
     *
     * @param adapter  Microblock adapter for this microblock.
     * @return  The network specific type.
     */
    protected abstract int getObjectTypeFromMicroblock(BACnetMicroblockAdapter adapter);

    /**
     * Clear the protocol specific mapping for this point.
     *
     * @param bacnetMappingNode  This can be a bacnet mapping node of the bacnet_object_reference.
     */
    public abstract void clearMappings(CoreNode bacnetMappingNode);
}
