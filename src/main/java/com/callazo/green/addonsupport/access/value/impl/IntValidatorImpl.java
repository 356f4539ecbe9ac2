/*
 * Checks candidate ints, or strings that parse as decimal ints, against the bounds of the IntValue
 * it was built for, and records a message in its ErrorHelper for each rejection. The bounds are
 * read from the value on every call, so they follow the underlying node.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.ErrorHelper;
import com.callazo.green.addonsupport.access.value.ErrorMessage;
import com.callazo.green.addonsupport.access.value.IntValidator;
import com.callazo.green.addonsupport.access.value.IntValue;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class IntValidatorImpl implements IntValidator
{
    private final ErrorHelper eh = new ErrorHelper();
    private final IntValue v;

    public IntValidatorImpl(IntValue v)
    {
        this.v = v;
    }

    public boolean isValid(int testValue)
    {
        boolean result = true;
        // Both ends are inclusive: with bounds 0 to 100, the value 100 passes and 101 fails.
        if (testValue < v.getMinimum() || testValue > v.getMaximum()) {
            result = false;
            eh.setError(new ErrorMessageImpl("Value outside of allowed range ["+v.getMinimum()+ " to " + v.getMaximum() + "]", false));
        }
        return result;
    }

    public boolean isValid(String testValue)
    {
        try {
            // parseInt uses base 10, so "12" goes on to the range check, while "0x0C" or "" land
            // in the catch below.
            int newValue = Integer.parseInt(testValue);
            return isValid(newValue);
        } catch (NumberFormatException e) {
            eh.setError(new ErrorMessageImpl("Invalid integer number '" + testValue + "'", false));
            return false;
        }
    }

    @NotNull
    public List<ErrorMessage> getErrors()
    {
        return eh.getErrors();
    }
}
