/*
 * Implements an integer editor field for a network's UDP port. It accepts 0, the normal range
 * 0xBAC0–0xBACF (47808–47823) given to the superclass as its minimum and maximum, or the dynamic
 * range 0xC000–0xFFFF (49152–65535). save writes the number to the network only when it has
 * changed.
 */
package com.callazo.green.config.foundation.properties.editors.bacnet.multiport;

import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.toolscommon.properties.foundation.BasicEditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorCode;
import com.callazo.green.toolscommon.properties.foundation.fields.common.IntegerEditorField;

public class UDPPortNumberField extends IntegerEditorField
{
    public static final int MIN = 0xBAC0;
    public static final int MAX = 0xBACF;
    public static final int DYNAMIC_MIN = 0xC000;
    public static final int DYNAMIC_MAX = 0xFFFF;

    public UDPPortNumberField(boolean enabled, String name)
    {
        super(enabled, name, MIN, MAX);
    }

    public EditorFieldError validate(String value)
    {
        if (value != null && !value.trim().equals(""))
        {
            int intValue;
            try
            {
                // Blank input is detected on trimmed text, but the untrimmed text is parsed here,
                // so surrounding spaces produce NotANumber.
                intValue = Integer.parseInt(value);
            } catch (Exception e)
            {
                return new BasicEditorFieldError("Not an integer.", IntegerErrorCode.NotANumber);
            }

            // Special case - the value of 0 is allowed.
            // Outside the 0 case, ports should be in the range of either the normal case or the dynamic case
            if (intValue != 0 && isNotInNormalRange(intValue) && isNotInDynamicRange(intValue))
            {
                // Rejected values above the minimum are reported as too high. For example, 50000
                // exceeds 47823 and is below 49152, so it is too high, while 100 is below 47808,
                // so it is too low.
                ErrorCode errorCode = IntegerErrorCode.OutOfRangeTooHigh;
                if (intValue < minimum)
                {
                    errorCode = IntegerErrorCode.OutOfRangeTooLow;
                }
                return new BasicEditorFieldError("Value must either be 0 or be between " + minimum + " and " + maximum + " or 49152 and 65535.", errorCode);
            }
            return null;
        } else
        {
            // A null, empty or whitespace-only value gives the Blank error.
            return new BasicEditorFieldError(name + " is a required field.", IntegerEditorField.IntegerErrorCode.Blank);
        }
    }

    public void setError(EditorFieldError error)
    {
        this.error = error;
        fireStateUpdatedNotificationToUI();
    }

    public void removeError()
    {
        error = null;
        fireStateUpdatedNotificationToUI();
    }

    public void save(CoreNetwork networkNode) throws CJException
    {
        if (hasMadeChanges())
        {
            networkNode.setUDPPort(getNumericValue());
        }
    }

    private boolean isNotInNormalRange(int intValue) {
        // minimum and maximum are inherited and hold MIN and MAX, set through the constructor.
        return intValue < minimum || intValue > maximum;
    }

    private boolean isNotInDynamicRange(int intValue) {
        return intValue < DYNAMIC_MIN || intValue > DYNAMIC_MAX;
    }

}
