package com.callazo.green.core.utility.validate;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreObjectNode;
import com.callazo.green.core.utility.NodeFamily;

/**
 * This method to retrieve the object instance value for devices, drivers, equipment and points
 */
public class ObjectInstanceRetriever
{
    /**
     * Invalid integer value.
     */
    protected static final int INVALID_VALUE = -9;

    /**
     * The method to return the object instance numbers from device, driver, equipment or point
     * @param coreNode the node to retrieve the object instance number from
     * @return int the object instance number or -9 if the node has no object instance
     */
    public int getObjectInstanceNumber (CoreNode coreNode)
    {
        // Only the four families below have an object instance; any other family, including an
        // unmatched one, falls through to INVALID_VALUE.
        switch(NodeFamily.getNodeFamily(coreNode))
        {
            case Point:
                // Points keep the instance on the object node itself, not in an attribute, so the
                // node must be a CoreObjectNode.
                return ((CoreObjectNode)coreNode).getInstanceNumber();

            case Device:
            case Equipment:
            case Driver:
                return coreNode.getIntAttribute(CoreNodeConstants.INSTANCE_NUMBER);
        }

        // -9 lies below OBJECT_INSTANCE_MINIMUM_VALUE, so it can never equal a valid instance
        // number.
        return INVALID_VALUE;
    }
}
