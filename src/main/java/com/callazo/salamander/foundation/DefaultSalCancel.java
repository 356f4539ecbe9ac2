/*
 * A cancellation object that never reports a cancel and ignores the cancellation notice.
 */
package com.callazo.salamander.foundation;

/**
 * Default cancellation object
 * 
 */
public class DefaultSalCancel implements SalCancel {

    @Override
    public boolean hasCancelled() {
        return false;
    }

    @Override
    public void operationHasBeenCanceled() {
    }

}
