/*
 * Checked exception that carries a message and the underlying cause.
 */
package com.callazo.green.securityreview;

public class SecurityReviewException extends Exception
{
    public SecurityReviewException(String message, Exception e)
    {
        super(message, e);
    }
}
