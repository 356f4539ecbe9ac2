/*
 * Validates a property value as a decimal integer within inclusive bounds fixed at construction.
 * It returns one shared success result on a pass, or a new error result whose message names both
 * bounds.
 */
package com.callazo.green.addonsupport.viewbuilder.control.properties;

import com.callazo.green.addonsupport.viewbuilder.control.ImmutableControlInstance;
import com.callazo.green.addonsupport.viewbuilder.control.ResourceLookup;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntegerValidator implements Validator<ImmutableControlInstance>
{
    private int minimumValue;
    private int maximumValue;

    public IntegerValidator(int minimumValue, int maximumValue)
    {
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
    }

    @NotNull
    @Override
    public ValidationResult validate(@Nullable String propertyValue, @NotNull ImmutableControlInstance controlInstance, @NotNull ResourceLookup resourceLookup)
    {
        try
        {
            // Integer.parseInt throws NumberFormatException for null, empty, non-numeric or
            // out-of-int-range text, so each of those cases falls through to the error result.
            int value = Integer.parseInt(propertyValue);
            // Both bounds are inclusive: with 1 and 10, "1" and "10" pass while "0" and "11" fail.
            if (value >= minimumValue && value <= maximumValue)
            {
                return ALLS_WELL;
            }
        }
        catch(NumberFormatException nfe)
        {
            // not a number, fall through to the error result
        }
        return new ValidationResult("Invalid value. Must be between " + minimumValue + " and " + maximumValue);
    }

    private static final ValidationResult ALLS_WELL = new ValidationResult();

}
