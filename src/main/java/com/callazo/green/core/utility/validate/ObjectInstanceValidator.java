package com.callazo.green.core.utility.validate;

import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

/**
 * This class validates object instance numbers ensuring they are unique and within a valid range.
 *
 */
public class ObjectInstanceValidator
{
    public static final int OBJECT_INSTANCE_MINIMUM_VALUE = 0;
    /**
     * 4194303 is 2^22 - 1, the largest value of a 22-bit instance field.
     */
    public static final int OBJECT_INSTANCE_MAXIMUM_VALUE = 4194303;

    public static final int OUT_OF_RANGE_LOW = -1;
    public static final int OUT_OF_RANGE_HIGH = 1;
    public static final int IN_RANGE = 0;
    
    private ObjectInstanceRetriever objectInstanceRetriever;

    /**
     * Constructor
     *
     * @param objectInstanceRetriever the instance of the object instance retriever
     */
    public ObjectInstanceValidator(ObjectInstanceRetriever objectInstanceRetriever)
    {
        this.objectInstanceRetriever = objectInstanceRetriever;
    }


    /**
     * Ensure that the new object instance does not conflict with others under the same device.
     * 
     * @param instanceNumber the instance number to check
     * @param node the node of which the instance number to be assigned to
     * @return boolean true if the instance is unique
     */
    public boolean isObjectInstanceUnique(int instanceNumber, CoreEquipmentNode node)
    {
        CoreNode device;

        // Get the device the equipment is under.  If it isn't a device there is nothing to worry about
        // practically speaking all equipment will be under a device.
        try
        {
            device = node.findMyDevice();
        }
        catch(CoreNotFoundException exception)
        {
            // A missing device is handled the same as a null one: the number is then taken to be
            // unique.
            device = null;
        }

        if(device == null)
        {
            return true;
        }

        // The search starts at the device, so only nodes under the same device are compared.
        if(isObjectInstanceInUse(instanceNumber, node, device))
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Determine if an object instance value is within minimum and maximum values.
     *
     * @return OUT_OF_RANGE_HIGH if instance is too high, OUT_OF_RANGE_LOW if too low,
     * or IN_RANGE if within limits
     */
    public int isObjectInstanceValid (int instanceNumber)
    {
        // When both tests could hold, the later low check wins, though with these bounds both
        // cannot be true at once.
        int retVal = IN_RANGE;
        if (instanceNumber > OBJECT_INSTANCE_MAXIMUM_VALUE)
        {
            retVal = OUT_OF_RANGE_HIGH;
        }
        if (instanceNumber < OBJECT_INSTANCE_MINIMUM_VALUE)
        {
            retVal = OUT_OF_RANGE_LOW;
        }
        return retVal;
    }

    /**
     * Recursive method to run through a core tree and determine if an object instance value might be a duplicate.
     * 
     * @param instanceNumber the instance number proposed for assignment.
     * @param equipmentNode the node the instance number may be assigned to
     * @param otherNode the node to perform the check with
     * @return boolean true if instance number is an duplicate.
     */
    private boolean isObjectInstanceInUse(int instanceNumber, CoreEquipmentNode equipmentNode, CoreNode otherNode)
    {
        // Null on either side means nothing to compare, so the answer is "not in use".
        if((equipmentNode != null) && (otherNode != null))
        {
            // Links are resolved to their target, so a node reached through a link is compared as
            // the node itself.
            CoreNode targetOfOtherNode = CoreNodeUtility.getTargetCoreNode(otherNode);
            short eqNodeType = equipmentNode.getNodeType();
            // Type 207 equipment is also checked against type 253 nodes, besides nodes of its own
            // type.
            short targetNodeType = targetOfOtherNode.getNodeType();
            
            /* If the node is equipment or a point under equipment and the instance of the other node
              should be checked. */
            if( (targetNodeType == eqNodeType)
             || ( (eqNodeType == 207) && (targetNodeType == 253)))
            {
                // The exception to this is that we cannot be preventing a value already assigned to this node
                if(targetOfOtherNode != equipmentNode)
                {
                    // Other node families give -9, which matches only when the proposed number is
                    // also -9.
                    int otherNodesObjectInstance = objectInstanceRetriever.getObjectInstanceNumber(targetOfOtherNode);
                    if(otherNodesObjectInstance == instanceNumber)
                    {
                        return true; // there is a match
                    }
                }
            }

            boolean foundAMatch = false;

            // Now look at the node children
            List<CoreNode> list = otherNode.getChildren();

            //Recurse through each child 
            for(int index = 0; (foundAMatch == false) && (index < list.size()); index++)
            {
                CoreNode childNode = list.get(index);
                // Only children in these categories or of these node types are searched; other
                // subtrees are never checked for duplicates.
                if  (childNode.isInCategory(2105344)
                  || childNode.isInCategory(3145728)
                  || childNode.isInCategory(4096)
                  || childNode.isInCategory(16384)
                  || (childNode.getNodeType() == 2)
                  || (childNode.getNodeType() == 71) )
                {
                    // The loop stops at the first match, so the rest of the siblings are not
                    // visited.
                    foundAMatch = isObjectInstanceInUse(instanceNumber, equipmentNode, childNode);
                }
            }
            return foundAMatch;
        }
        return false;
    }
}
