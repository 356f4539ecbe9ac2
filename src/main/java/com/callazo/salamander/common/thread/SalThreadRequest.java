package com.callazo.salamander.common.thread;

/**
 * This class is used to make requests from a thread instance that is capable of making
 * requests.  The class includes methods for locking the request instance so the caller can test
 * and wait for a request using this particular SalThreadRequest instance to complete.
 */
public class SalThreadRequest
{
    private String ownerName;
    private Object requestObject;

    /**
     * Constructor
     * @param requestObject This can be any object including null
     */
    public SalThreadRequest(Object requestObject)
    {
        this.requestObject = requestObject;
    }

    /**
     * Get the request object
     * @return Object Returns the reference to the object used to initialize this instance
     */
    public Object getRequestObject()
    {
        return requestObject;
    }

    /**
     * Get this instance locked to a requesting thread.
     * The method looks for notification of the releasing of a previous lock and will automatically lock to the requesting thread.
     * @param threadName The name of the requesting thread
     */
    public synchronized void getLock(String threadName)
    {
        while(!tryToLock(threadName))    // using a while here allows for handling of spurious wake up calls
            try {wait();}catch(Exception e){}
    }

    /**
     * Try to lock to this instance if available otherwise return false
     * @param threadName The name of the requesting thread
     * @return Returns true if the thread successfully locked to this instance
     */
    public synchronized boolean tryToLock(String threadName)
    {
        // If not already locked then lock to this thread name
        if (ownerName == null)
        {
            ownerName = threadName;
            return true;
        }
        // If already locked and current name is the thread making the request then return true
        else
        if (ownerName.equalsIgnoreCase(threadName))
            return true;

        // Return false if not able to lock
        return false;
    }

    /**
     * Free this Request instance so that thread waiting for it to complete can do so.
     * @param threadName The name of the requesting thread.
     */
    public synchronized void freeLock(String threadName)
    {
        if (ownerName.equalsIgnoreCase(threadName))
        {
            ownerName = null;
            notify();
        }
    }

    /**
     * Wait until this request instance is completed.
     * This is a way to synchronize the calling thread with the executing thread.
     * @param threadName The name of thread that made the request.
     */
    public synchronized void waitTillComplete(String threadName)
    {
        // Returns only once the executing thread has freed the request, then releases it again so
        // the request is left unowned.
        getLock(threadName);    // get the lock
        freeLock(threadName);   // free the lock
    }

    /**
     * Most likely to be used for diagnostic purposes
     * @return Returns the name of the thread that owns this request instance
     */
    public String getOwnerName()
    {
        return ownerName;
    }

    /**
     * Set the requesting name. The default is null.
     * @param ownerName The name of the requesting thread.
     */
    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }
}
