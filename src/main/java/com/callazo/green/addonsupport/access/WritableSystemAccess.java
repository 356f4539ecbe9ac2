package com.callazo.green.addonsupport.access;

/**
 * A {@link SystemAccess} whose pending write can be cancelled.
 */
public interface WritableSystemAccess extends SystemAccess
{
    /**
     * Cancels any modifications that were written by a write action.
     */
    public void cancelWrite();
}
