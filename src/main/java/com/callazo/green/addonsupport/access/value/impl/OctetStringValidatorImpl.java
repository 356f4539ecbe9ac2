/*
 * Validates candidates for an OctetStringIntValueImpl by passing them to its validate method, and
 * records a message in its ErrorHelper when that throws CJDataValueException. An int is first
 * turned into its decimal text, so 31 is checked as "31".
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.ErrorHelper;
import com.callazo.green.addonsupport.access.value.ErrorMessage;
import com.callazo.green.addonsupport.access.value.IntValidator;
import com.callazo.green.common.CJDataValueException;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OctetStringValidatorImpl implements IntValidator
{
    private final ErrorHelper eh = new ErrorHelper();
    private final OctetStringIntValueImpl value;
    
    public OctetStringValidatorImpl(OctetStringIntValueImpl value)
    {
        this.value = value;
    }

    public boolean isValid(int testValue)
    {
        return isValid(String.valueOf(testValue));
    }

    public boolean isValid(String testValue)
    {
        try
        {
            value.validate(testValue);
        } catch (CJDataValueException e)
        {
            // The node's exception message is appended, so the recorded error carries both the
            // rejected text and the reason for rejecting it.
            eh.setError(new ErrorMessageImpl("Invalid octet string value '" + testValue + "' " + e.getMessage(), false));
            return false;
        }
        return true;
    }

    @NotNull
    public List<ErrorMessage> getErrors()
    {
        return eh.getErrors();
    }
}
