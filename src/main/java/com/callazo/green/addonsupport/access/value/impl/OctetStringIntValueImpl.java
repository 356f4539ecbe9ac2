/*
 * Reads an octet-string core node as an int by parsing its text as hexadecimal, and exposes it as
 * a read-only IntValue. Each read first replaces the held node with the one the Context converts
 * for reading. It then refreshes that node when the session has field data. Validation likewise
 * swaps in the write-converted node and leaves the check to that node. Writes are always refused,
 * and the reported range is the whole int range.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.value.IntValidator;
import com.callazo.green.addonsupport.access.value.IntValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.ReadOnlyException;
import com.callazo.green.addonsupport.access.value.StaleValueException;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreOctetStringNode;

import org.jetbrains.annotations.NotNull;

public class OctetStringIntValueImpl implements IntValue
{
    /**
     * Not final, because reads and validation replace it with the node the Context returns.
     */
    private CoreOctetStringNode node;
    private final Context context;
    private IntValidator validator;

    public OctetStringIntValueImpl(Context context, CoreOctetStringNode node)
    {
        this.context = context;
        this.node = node;
    }

    public int getValue() throws InvalidValueException
    {
        getValueFromDevice();
        try
        {
            String val = node.getValueString();
            if (val == null)
            {
                throw new InvalidValueException("Value is null", null);
            }
            // Parsed as base 16, so "1F" gives 31. "FFFFFFFF" exceeds Integer.MAX_VALUE, so
            // parseInt throws and the catch below turns that into an InvalidValueException.
            return Integer.parseInt(val, 16);
        } catch (NumberFormatException e)
        {
            throw new InvalidValueException(e);
        }
    }

    private void getValueFromDevice() throws StaleValueException
    {
        node = context.ensureReadAndConvert(node);
        try
        {
            // A refresh is attempted only when there is a field data session. If makeFresh returns
            // false or throws, the caller gets a StaleValueException either way.
            if (node.getSession().hasFieldDataSession() && !node.makeFresh(1))
            {
                throw new StaleValueException("Cannot make fresh");
            }
        } catch (CJException e)
        {
            throw new StaleValueException("Cannot make fresh");
        }
    }

    public int getMaximum()
    {
        return Integer.MAX_VALUE;
    }

    public int getMinimum()
    {
        return Integer.MIN_VALUE;
    }

    @NotNull
    public String getValueAsString() throws InvalidValueException
    {
        getValueFromDevice();
        String val = node.getValueString();
        if (val == null)
        {
            throw new InvalidValueException("Value is null", null);
        }
        return val;
    }

    public void validate(String value) throws CJDataValueException
    {
        node = context.ensureWriteAndConvert(node);
        if (value == null)
        {
            throw new CJDataValueException("Value is null");
        }
        // A null value is rejected before the node sees it. Any other check is left to the node's
        // own validate, which reports a problem as CJDataValueException.
        node.validate(CoreNode.VALUE, value);
    }

    public IntValidator getValidator()
    {
        if (validator == null)
        {
            validator = new OctetStringValidatorImpl(this);
        }
        return validator;
    }

    public boolean isWritable()
    {
        return false;
    }

    public void set(int newValue) throws InvalidValueException
    {
        throw new ReadOnlyException("Value is not writable at:" + node.getPath());
    }
}
