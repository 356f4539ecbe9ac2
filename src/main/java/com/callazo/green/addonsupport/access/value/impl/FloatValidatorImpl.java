/*
 * Checks floats against the inclusive minimum and maximum of a float value, reading both bounds
 * from that value on each call. String input is parsed first. Each failure replaces the error list
 * with one message, so the list reflects only the latest failed check.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.ErrorHelper;
import com.callazo.green.addonsupport.access.value.ErrorMessage;
import com.callazo.green.addonsupport.access.value.FloatValidator;
import com.callazo.green.addonsupport.access.value.FloatValue;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class FloatValidatorImpl implements FloatValidator
{
    private final ErrorHelper errorHelper = new ErrorHelper();
    private final FloatValue value;

    public FloatValidatorImpl(FloatValue value)
    {
        this.value = value;
    }

    public boolean isValid(float testValue)
    {
        boolean result = true;

        // Bounds are inclusive: with a range of 0 to 10, 10 passes and 10.5 fails with the range
        // message.
        if ((testValue < value.getMinimum()) || (testValue > value
                .getMaximum()))
        {
            result = false;
            errorHelper.setError(new ErrorMessageImpl("Value outside of allowed range [" + value.getMinimum() + " to " + value.getMaximum() + "]", false));
        }
        return result;
    }


    public boolean isValid(String testValue)
    {
        try
        {
            // Null makes parseFloat throw NullPointerException, which is caught below along with
            // unparseable text such as "abc".
            float newValue = Float.parseFloat(testValue);
            return isValid(newValue);
        } catch (NumberFormatException | NullPointerException e)
        {
            errorHelper.setError(new ErrorMessageImpl("Invalid float number '" + testValue + "'", false));
            return false;
        }
    }

    @NotNull
    public List<ErrorMessage> getErrors()
    {
        return errorHelper.getErrors();
    }
}
