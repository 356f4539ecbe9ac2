package com.callazo.salamander.api.logic;

import com.callazo.salamander.api.SalException;

/**
 * A piece of equipment could not be created, found or loaded from a SAL library or equipment file.
 */
public class SalEquipmentException extends SalException
{
    public SalEquipmentException(String message)
    {
        super(message);
    }

    /**
     * Keeps the failure that stopped the equipment from being created or loaded as the cause.
     */
    public SalEquipmentException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
