/*
 * Callback given the completed WriteResult, registered through WriteResult.whenDone.
 */
package com.callazo.green.addonsupport.bacnet;

public interface WriteResultHandler<P> {
    void handleDone(WriteResult<P> writeResult);
}
