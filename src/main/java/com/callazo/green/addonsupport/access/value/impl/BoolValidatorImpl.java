/*
 * Validates a boolean string. Only the exact lowercase strings "true" and "false" pass, so null,
 * "TRUE" or " true" fail. A failure replaces any earlier error with one message, and a success
 * leaves the previous error list untouched.
 */
package com.callazo.green.addonsupport.access.value.impl;

import com.callazo.green.addonsupport.access.value.ErrorHelper;
import com.callazo.green.addonsupport.access.value.ErrorMessage;
import com.callazo.green.addonsupport.access.value.Validator;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BoolValidatorImpl implements Validator
{
    private final ErrorHelper errorHelper = new ErrorHelper();

    public boolean isValid(@Nullable String testValue)
    {

        if (!"true".equals(testValue) && !"false".equals(testValue))
        {
            errorHelper.setError(new ErrorMessageImpl("Invalid boolean value, should be 'true' or 'false'", false));
            return false;
        }
        return true;

    }

    @NotNull
    public List<ErrorMessage> getErrors()
    {
        return errorHelper.getErrors();
    }
}
