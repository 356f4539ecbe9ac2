package com.callazo.salamander.common.thread;

import java.util.List;
import java.util.Vector;

/**
 * A basic thread class for executing a single command and providing request synchronization.
 *<br><br>
 * This thread will initialize with a SalThreadCommand instance where it will execute calls on all of the command
 * methods.  It then sits and waits for requests where it executes the execute() method on the initialized
 * SalThreadCommand instance.  Terminate will cause this thread to execute the shutdown() method on the
 * SalThreadCommand instance. After this return the thread job is done.
 *<br><br>
 * A request is packaged as a SalThreadRequest which allows the user to wait for the thread to complete the task.
 * Because requests by multiple clients can occur at the same time the calls are synchronized in a request stack
 * so each request completes before the next request is handled.
 */
public class SalThread extends Thread
{
    /**
     * Vector, so requests added by makeRequest are visible to run through a synchronized list.
     */
    private List requestList = new Vector();
    boolean stopThread = false;

    private SalThreadCommand threadCommand;
    private Object initObject = null;

    /**
     * Constructor
     * @param threadCommand instance that is initialized and waits for commands.
     */
    public SalThread(SalThreadCommand threadCommand)
    {
        this.threadCommand = threadCommand;
    }

    /**
     * If necessary get the initialization object
     * @return Returns the initialization object.
     */
    public Object getInitObject()
    {
        return initObject;
    }

    /**
     * If necessary set the initialization object
     * @param initObject The initialization object
     */
    public void setInitObject(Object initObject)
    {
        this.initObject = initObject;
    }

    /**
     * Make a simple Object type request.
     * If needed for the inheriting class implement a class function for requests
     * @param threadRequest the request to queue for execution
     */
    public synchronized void makeRequest(SalThreadRequest threadRequest)
    {
        // The request is locked under the class name before notify; a caller blocked in
        // waitTillComplete with a different name is released only when run frees that lock.
        requestList.add(threadRequest);
        threadRequest.getLock(this.getClass().toString());
        this.notify();
    }

    /**
     * Terminate this thread
     */
    public synchronized void terminate()
    {
        // The command is shut down here, on the caller's thread, before the loop ends; stopped()
        // is called later from run.
        threadCommand.shutDown();
        stopThread = true;
        this.notify();
    }

    /**
     * The thread run method. Do not modify for detail specific operation.
     * Sits initiates and waits for requests.
     */
    public synchronized void run()
    {
        // run holds this monitor for its whole life and gives it up only inside wait, so
        // makeRequest and terminate block while a request executes.
        threadCommand.initialize(initObject);
        while (!stopThread)
        {
            try
            {
                if (requestList.size() == 0)
                    this.wait();

                // Requests still queued when the stop flag is set are dropped without running and
                // their locks are never freed.
                if (!stopThread && requestList.size() > 0)
                {
                    SalThreadRequest threadRequest = (SalThreadRequest)requestList.remove(0);
                    threadCommand.execute(threadRequest.getRequestObject());
                    threadRequest.freeLock(this.getClass().toString());
                }
            }
            catch (InterruptedException ie)
            {
            }
        }
        threadCommand.stopped();
    }

}
