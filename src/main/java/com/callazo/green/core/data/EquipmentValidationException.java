package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

/**
 * Raised when equipment fails validation against its device or driver (error numbers as in CJException).
 */
public class EquipmentValidationException extends CJException
{
    /**
     * These constructors only pass their arguments to the matching CJException constructor; the
     * class adds no state.
     */
    public EquipmentValidationException(final String msg)
    {
        super(msg);
    }

    public EquipmentValidationException(final String msg, final Throwable cause)
    {
        super(msg, cause);
    }

    public EquipmentValidationException(final int errorNumber, final String msg)
    {
        super(errorNumber, msg);
    }

    public EquipmentValidationException(final int errorNumber, final String msg, final Throwable cause)
    {
        super(errorNumber, msg, cause);
    }
}
