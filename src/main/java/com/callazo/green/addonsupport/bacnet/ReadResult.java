package com.callazo.green.addonsupport.bacnet;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

/** Encapsulates a scheduled BACnet request whose response may be received
 *  asynchronously from that request. Do not call methods on this object
 *  from code which is running on the BACnet stack's internal service thread
 *  since doing so could deadlock that thread and stall the BACnet message flow.
 *  This class provides several methods for use in determining when the results
 *  of a BACnet request/response transaction are available.
 */
public interface ReadResult<P> {
    /** Returns `true` if this read result has been completed.
     * @return boolean
     */
    boolean isDone();

    /** Schedule a ReadResultHandler to be invoked when this request
     *  is complete (successfully or not). Ignores any exceptions thrown
     *  by the handler.
     * @param callback to be run when this request is complete or fails.
     */
    void whenDone(ReadResultHandler<P> callback);

    /** Schedule a BiConsumer to be invoked when this request
     *  is complete (successfully or not). Ignores any exceptions thrown
     *  by the BiConsumer.
     * @param callback to be run when this request is complete or fails.
     */
    void whenComplete(BiConsumer<? super P, ? super Throwable> callback);

    /** Retrieves the results of this request. This method blocks waiting for
     *  the results, so it should only be run on application threads or
     *  separate background worker threads.
     * @return result of this request
     * @throws InterruptedException if thread interrupted
     * @throws BACnetException if an exception occurred processing this request
     */
    P get() throws InterruptedException,
            BACnetException;

    /** Retrieves the results of this request, waiting up to the specified
     *  time duration for results to be returned.
     * @param timeout to wait
     * @param unit of time to wait
     * @return result of this request
     * @throws InterruptedException if thread interrupted
     * @throws BACnetException if an exception occurred processing this request
     * @throws TimeoutException if timeout was reached before receiving reply
     */
    P get(long timeout, TimeUnit unit) throws InterruptedException,
            BACnetException,
            TimeoutException;
}
