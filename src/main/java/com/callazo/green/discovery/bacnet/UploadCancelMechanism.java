package com.callazo.green.discovery.bacnet;

import com.callazo.green.common.CancelMechanism;

/**
 * Upload cancel mechanism is used to cancel the discovery process.
 */
public class UploadCancelMechanism implements CancelMechanism{
    private boolean hasCancelled = false;
    public UploadCancelMechanism() {
    }

    @Override
    public boolean hasCancelled() {
        return hasCancelled;
    }

    /**
     * This sets the flag to false, clearing any earlier cancel rather than recording one.
     */
    public void operationHasBeenCanceled() {
        hasCancelled = false;
    }

    /**
     * Package-private, so only classes in this package can request cancellation.
     */
    void cancel(){
        hasCancelled = true;
    }
}
