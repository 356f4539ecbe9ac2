package com.callazo.green.commissioningtree.properties;

import com.callazo.green.common.CJException;

/**
 * Thrown when a new value for a commissioning-tree property (e.g. a device instance number) is
 * refused; the message tells the user why.
 */
public class PropertyValidationException extends CJException
{
    /**
     * The message goes to the user as it stands, so it should state the reason for the refusal.
     */
    public PropertyValidationException(String message)
    {
        super(message);
    }
}
