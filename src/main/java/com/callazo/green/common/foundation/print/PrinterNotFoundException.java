package com.callazo.green.common.foundation.print;

/**
 * Thrown when no print service (printer) is available.
 */
public class PrinterNotFoundException extends Exception
{
    /**
     * This is a checked exception, so callers of printing must handle having no print service.
     */
    public PrinterNotFoundException(String message)
    {
        super(message);
    }
}
