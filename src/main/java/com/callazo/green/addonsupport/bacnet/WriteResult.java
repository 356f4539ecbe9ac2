package com.callazo.green.addonsupport.bacnet;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;

/** Encapsulates a scheduled BACnet request whose response may be received
 *  asynchronously from that request. Do not call methods on this object
 *  from code which is running on the BACnet stack's internal service thread
 *  since doing so could deadlock that thread and stall the BACnet message flow.
 */
public interface WriteResult<P> {
    /** Returns `true` if this write result has been completed.
     * @return boolean for completed state
     */
    boolean isDone();

    /** Schedule a WriteResultHandler to be invoked when this request
     *  is complete (successfully or not). Ignores any exceptions thrown
     *  by the handler.
     * @param callback to be invoked when write is complete
     */
    void whenDone(WriteResultHandler<P> callback);

    /** Schedule a BiConsumer to be invoked when this request
     *  is complete (successfully or not). Ignores any exceptions thrown
     *  by the BiConsumer.
     * @param callback to be invoked when write is complete
     */
    void whenComplete(BiConsumer<? super P, ? super Throwable> callback);

    /** Awaits the results of this request. This method blocks waiting for
     *  the results, so it should only be run on application threads or
     *  separate background worker threads.
     * @return response to BACnet write request
     * @throws InterruptedException if thread is interrupted
     * @throws BACnetException if an exception was raised by the BACnet
     * networking layer
     */
    P check() throws InterruptedException,
            BACnetException;

    /** Awaits the results of this request. If a reply is not received within
     *  the time given, a TimeoutException is thrown.
     * @return response to BACnet write request
     * @param timeout to wait for response
     * @param unit of time to wait for response
     * @throws InterruptedException if thread is interrupted
     * @throws BACnetException if an exception was raised by the BACnet
     * networking layer
     * @throws TimeoutException if response wasn't received before timeout
     */
    P check(long timeout, TimeUnit unit) throws InterruptedException,
            BACnetException,
            TimeoutException;
}
