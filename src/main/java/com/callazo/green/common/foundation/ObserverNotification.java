package com.callazo.green.common.foundation;

/** Defines what objects listening for state changes in the system should do when
 *  notified*/
public interface ObserverNotification
{
    /**
     * Called once for each registered observer. The observer is untyped, so implementations must
     * cast it.
     */
    public void notify(Object observer);
}
