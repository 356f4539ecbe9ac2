/*
 * Base class for float values. It reads a float from a wrapped node, turning data-value failures
 * into InvalidValueException, and checks candidate values against a lazily built validator that
 * uses this value's own range.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.FloatValidator;
import com.callazo.green.addonsupport.access.value.FloatValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.common.CJDataValueException;

public abstract class AbstractFloatValue extends AbstractValue implements FloatValue
{
    protected FloatValidatorImpl validator;

    public AbstractFloatValue()
    {
    }

    protected float getValue(RealCoreNodeWrapper node) throws InvalidValueException
    {
        try
        {
            return node.getFloatValue();
        } catch (CJDataValueException e)
        {
            throw new InvalidValueException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls share a single validator and its error list.
     */
    public synchronized FloatValidator getValidator()
    {
        if (validator == null)
            validator = new FloatValidatorImpl(this);
        return validator;
    }

    protected void validate(float newValue) throws InvalidValueException
    {
        FloatValidator floatValidator = getValidator();
        if (!floatValidator.isValid(newValue))
            throw new InvalidValueException("Validation failed", validator.getErrors());
    }
}
