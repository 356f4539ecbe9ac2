/*
 * Callback that receives a finished ReadResult, registered through ReadResult.whenDone.
 */
package com.callazo.green.addonsupport.bacnet;

public interface ReadResultHandler<P> {
    void handleDone(ReadResult<P> readResult);
}
