/*
 * Exposes a real-valued core node as a float value, reading through one wrapper and writing
 * through another, which may be the same object. Reads refresh the read node before fetching.
 * Writes prepare the write node, check access and validate before storing. The minimum and maximum
 * come from the write node, not the read node.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.core.data.CoreRealNode;

import org.jetbrains.annotations.NotNull;

public class FloatValueImpl extends AbstractFloatValue
{
    protected final RealCoreNodeWrapper readNode;
    protected final RealCoreNodeWrapper writeNode;

    public FloatValueImpl(RealCoreNodeWrapper node)
    {
        this(node, node);
    }

    /**
     * Separate read and write nodes let a value be observed on one node and commanded on another;
     * the single-node constructor passes the same wrapper for both.
     */
    public FloatValueImpl(RealCoreNodeWrapper readNode, RealCoreNodeWrapper writeNode)
    {
        this.readNode = readNode;
        this.writeNode = writeNode;
    }

    public float getValue() throws InvalidValueException
    {
        makeFresh(readNode);
        return getValue(readNode);
    }

    public float getMaximum()
    {
        return writeNode.getFloatMaximum();
    }

    public float getMinimum()
    {
        return writeNode.getFloatMinimum();
    }

    /**
     * The node changes only after write preparation, the access check and validation have all
     * returned without throwing.
     */
    public void set(final float newValue) throws InvalidValueException
    {
        writeNode.ensureWrite();
        checkWriteAccess(writeNode);
        validate(newValue);
        writeNode.setFloatValue(newValue);
    }

    public boolean isWritable()
    {
        return isWritable(writeNode);
    }

    @NotNull
    public String getValueAsString() throws InvalidValueException
    {
        makeFresh(readNode);
        String val = readNode.getValueString();
        if (val == null)
        {
            throw new InvalidValueException("Value is null", null);
        }
        return val;
    }

    public CoreRealNode getNodeForTesting()
    {
        return (CoreRealNode)readNode.getUnderlyingNode();
    }
}
