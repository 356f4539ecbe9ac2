/*
 * The root of the product's unchecked exceptions; each constructor only passes its arguments on to
 * RuntimeException.
 */
package com.callazo.green.common;

/**
 * Base unchecked exception of the product.
 */
public class CJRuntimeException extends RuntimeException
{
    public CJRuntimeException()
    {
        super();
    }

    public CJRuntimeException(String message)
    {
        super(message);
    }

    public CJRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * With only a cause, the message becomes the cause's toString.
     */
    public CJRuntimeException(Throwable cause)
    {
        super(cause);
    }
}
