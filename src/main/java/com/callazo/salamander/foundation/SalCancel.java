package com.callazo.salamander.foundation;

/**
 * The interface for cancellation of an operation.
 *
 */
public interface SalCancel {
    /**
     * Checks to see if the operation has been cancelled
     * @return True if the operation has been cancelled
     */
    @SuppressWarnings("EmptyMethod")
    public boolean hasCancelled();

    /**
     * Notifies the requesting operation that the cancellation has now occurred.
     * This kind of notification is useful for the UI to know when it can now continue from prompting the user.  When
     * an operation is in the middle of something like loading equipment from a library and has a cancellation request,
     * if it were to call this method, the user prompting equipment can then continue despite a set flag that stays true
     * until the operation actually stops.
     */
    @SuppressWarnings("EmptyMethod")
    public void operationHasBeenCanceled();
}
