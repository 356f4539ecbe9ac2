package com.callazo.salamander.common.thread;

/**
 * This interface defines the methods that are called from the SalThread as the thread initializes,
 * executes and shuts down.
 */
public interface SalThreadCommand
{
    /**
     * Initialize the command set called first in the thread run method
     * @param initObject  This allows the user to initialize with some type of object.
     */
    public void initialize(Object initObject);

    /**
     * This gets called after the initialization method and is where all request processing will happen.
     * Do your magic with the passed request object.
     * @param requestObject  The type of object passed is completely up to you.
     */
    public void execute(Object requestObject);

    /**
     * Shut down the thread. Place any resource clean up in here.
     */
    public void shutDown();

    /**
     * Called by the main thread run so additionally thread terminated information can be displayed.
     */
    public void stopped();
}
