package com.callazo.green.discovery.bacnet;

/**
 * This exception is thrown each time when a user cancel an upload operation.
 */
public class UploadCancelledException  extends DiscoveryException {

    /**
     * The message is passed unchanged to DiscoveryException.
     */
    public UploadCancelledException(String msg) {
        super(msg);
    }
}
