package com.callazo.green.common;

/**
 * Thrown when a primitive (a value shown or edited on a page) cannot be registered. The error
 * number selects the text, the arguments fill it in.
 */
public class CJPrimitiveRegistrationException extends CJException
{
    public CJPrimitiveRegistrationException(int errorNumber, String[] args)
    {
        super(errorNumber, args);
    }

    public CJPrimitiveRegistrationException(int errorNumber, String message)
    {
        super(errorNumber, message);
    }

    /** The arguments of the error number's text (null if there are none). */
    public String[] getErrorMessageParameters()
    {
        // Each argument becomes text with String.valueOf, and null arguments stay null. A new
        // array is made on every call, so callers may change it.
        Object[] args = getArgs();
        if (args == null)
            return null;
        String[] result = new String[args.length];
        for (int i = 0; i < args.length; i++)
            result[i] = args[i] == null ? null : String.valueOf(args[i]);
        return result;
    }
}
