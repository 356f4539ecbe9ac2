/*
 * Presents a BACnet object stored as a CoreNode, reading and writing its object_name,
 * object_identifier and description children. Every access first passes the node through the
 * Context's read or write check, which may return a different node that then replaces the stored
 * one. The object identifier packs the object type and the instance number, and CommUtility splits
 * them apart. Changing the instance of a Device object also renumbers the owning hardware device.
 * The static isNodeAnObject test tells whether a node has all the children these accessors look
 * up.
 */
package com.callazo.green.addonsupport.access.bacnet.impl;

import com.callazo.green.addonsupport.access.bacnet.BACnetObject;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.bacnet.object.BACnetObjectTypes;
import com.callazo.green.addonsupport.bacnet.object.ObjectType;
import com.callazo.green.commbase.CommUtility;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreObjIdNode;

import org.jetbrains.annotations.NotNull;

public class BACnetObjectImpl implements BACnetObject
{
    private static final String DESCRIPTION_NAME = "description";
    private static final String OBJECT_ID_NAME = "object_identifier";
    private static final String OBJECT_NAME_NAME = "object_name";
    /**
     * A node must have all of these children for isNodeAnObject to accept it. The description is
     * listed here even though getDescription and setDescription tolerate its absence.
     */
    private final static String[] expectedNodes = {OBJECT_ID_NAME, OBJECT_NAME_NAME, DESCRIPTION_NAME};

    private final Context context;
    /**
     * This field is not final because getNode and getNodeForWrite overwrite it with whatever node
     * the Context returns.
     */
    private CoreNode node;

    public BACnetObjectImpl(@NotNull Context context, @NotNull CoreNode node)
    {
        this.context = context;
        this.node = node;
    }

    private @NotNull CoreNode getNode()
    {
        node = context.ensureReadAndConvert(node);
        return node;
    }

    private @NotNull CoreNode getNodeForWrite()
    {
        node = context.ensureWriteAndConvert(node);
        return node;
    }

    @Override
    public @NotNull String getName()
    {
        return getNode().getExpectedChild(OBJECT_NAME_NAME).getValueString();
    }

    @Override
    public void setName(@NotNull String objectName)
    {
        getNodeForWrite().getExpectedChild(OBJECT_NAME_NAME).setValueString(objectName);
    }

    @Override
    public long getObjectId()
    {
        CoreNode objIdNode = getNode().getExpectedChild(OBJECT_ID_NAME);
        try
        {
            // The child is cast to CoreObjIdNode. A value it cannot convert is rethrown unchecked,
            // with the raw string in the message.
            return ((CoreObjIdNode)objIdNode).getValue();
        }
        catch (CJDataValueException e)
        {
            throw new RuntimeException("Unexpected bad value when reading object id.  Found objectId with value of:" + objIdNode.getValueString());
        }
    }

    @Override
    public int getObjectInstance()
    {
        // The long identifier is narrowed to int before CommUtility extracts the instance from it.
        return CommUtility.getObjidInstance((int)getObjectId());
    }

    @Override
    public void setObjectInstance(int instance)
    {
        // Numbers outside the accepted range are rejected before the node is touched.
        if(instance < 0 || instance > 4194302)
            throw new IllegalArgumentException("instance number of " + instance + " is outside range [0, 4194302]");

        CoreNode objIdNode = getNodeForWrite().getExpectedChild(OBJECT_ID_NAME);
        try
        {
            ((CoreObjIdNode)objIdNode).setInstance(instance);
        }
        catch (CJDataValueException e)
        {
            throw new RuntimeException("Unexpected error when reading object id.  Setting new instance number of :" + instance);
        }

        // Change device number when changing instance of Device object (type 8)
        if(getObjectTypeNumber() == 8)
        {
            // The hardware device is the object node's grandparent. Its ignore-download mark
            // follows the field access setting only while the device number changes, and is
            // cleared afterwards.
            CoreHWDevice hwDevice = (CoreHWDevice)getNodeForWrite().getParent().getParent();
            hwDevice.setIgnoreDownloadMark(context.getFieldAccess().isEnabled());
            hwDevice.setDeviceNumber(instance);
            hwDevice.setIgnoreDownloadMark(false);
        }
    }

    @Override
    public @NotNull ObjectType getType() throws IllegalArgumentException
    {
        short typeNumber = (short) getObjectTypeNumber();
        ObjectType type = BACnetObjectTypes.lookup(typeNumber);
        if(type == null)
            throw new IllegalArgumentException("None of the BACnetObjectTypes have number " + typeNumber);
        return type;
    }

    @Override
    public int getObjectTypeNumber()
    {
        return CommUtility.getObjidType((int)getObjectId());
    }

    @Override
    public @NotNull String getDescription()
    {
        // An object without a description child reads as an empty string, and setDescription on
        // such an object does nothing.
        if(!getNode().hasChild(DESCRIPTION_NAME)) return "";
        return getNode().getExpectedChild(DESCRIPTION_NAME).getValueString();
    }

    @Override
    public void setDescription(@NotNull String description)
    {
        if(getNode().hasChild(DESCRIPTION_NAME))
            getNodeForWrite().getExpectedChild(DESCRIPTION_NAME).setValueString(description);
    }

    public static boolean isNodeAnObject(@NotNull CoreNode node)
    {
        return hasAllChildren(node, expectedNodes);
    }

    private static boolean hasAllChildren(CoreNode node, String[] expectedChildren)
    {
        for (String expectedChild : expectedChildren) {
            if (!node.hasChild(expectedChild)){
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        // Building the string runs the Context read check on the node.
        return "BACnetObjectImpl{" +
                "node=" + getNode() +
                '}';
    }
}
