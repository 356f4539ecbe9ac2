/*
 * Presents an integer core node as an int value, using read and write wrappers that may be one
 * object. Reads refresh the read node and turn a CJDataValueException into an
 * InvalidValueException. Writes prepare the write node and check access. They then run the lazily
 * built IntValidatorImpl, whose range comes from this object's write-node bounds, and only after
 * that store the value.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.IntValidator;
import com.callazo.green.addonsupport.access.value.IntValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.common.CJDataValueException;

public class IntValueImpl extends AbstractValue implements IntValue
{
    private final IntCoreNodeWrapper readNode;
    private final IntCoreNodeWrapper writeNode;
    /**
     * Created on first use by getValidator and reused afterwards, so every call to validate
     * records its errors in the same ErrorHelper.
     */
    private IntValidatorImpl validator;

    public IntValueImpl(IntCoreNodeWrapper node)
    {
        this(node, node);
    }

    public IntValueImpl(IntCoreNodeWrapper readNode, IntCoreNodeWrapper writeNode)
    {
        this.readNode = readNode;
        this.writeNode = writeNode;
    }

    public int getValue() throws InvalidValueException
    {
        makeFresh(readNode);
        try {
            return readNode.getIntValue();
        } catch (CJDataValueException e) {
            throw new InvalidValueException("Can't get valid value", null, e);
        }
    }

    public int getMaximum()
    {
        return writeNode.getIntMaximum();
    }

    public int getMinimum()
    {
        return writeNode.getIntMinimum();
    }

    public void set(int newValue) throws InvalidValueException
    {
        writeNode.ensureWrite();
        checkWriteAccess(writeNode);
        validate(newValue);
        writeNode.setIntValue(newValue);
    }

    public String getValueAsString() throws InvalidValueException
    {
        makeFresh(readNode);
        // The value is read through getValue, which refreshes the node again, and is formatted in
        // decimal.
        return Integer.toString(getValue());
    }

    protected void validate(int newValue) throws InvalidValueException {
        final IntValidator val = getValidator();
        if (val.isValid(newValue))
            return;
        throw new InvalidValueException("Validation failed", validator.getErrors());
    }

    public IntValidator getValidator() {
        if (validator == null) {
            validator = new IntValidatorImpl(this);
        }
        return validator;
    }

    public boolean isWritable()
    {
        return isWritable(writeNode);
    }
}
