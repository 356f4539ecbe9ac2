/*
 * Runs one processing thread that calls the subclass's checkReceiveQueue in a loop until close
 * clears its flag. send marks a packet and hands it to processOutgoingMessage on the caller's
 * thread. Any throwable from a receive pass is logged and followed by a two-second pause, and the
 * hundredth such failure ends the thread. Stack listeners are kept in a duplicate-free list and
 * notified from a copy. start must come before close, which stops and joins the thread.
 */
package com.callazo.green.commbase;

import com.callazo.green.commbase.api.CommEnvironment;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base network layer. A processing thread runs on this class and repeatedly
 * services the receive queue; outgoing packets are handed to the subclass.
 */
public abstract class NetLayer
{
    private static final CJTrace trace = new CJTrace(NetLayer.class);

    private ProcessingThread processingThread;

    private class ProcessingThread extends Thread
    {
        private java.util.concurrent.atomic.AtomicBoolean bAlive = new AtomicBoolean(true);

        public void run()
        {
            try
            {
                if( trace.detail ) trace.info("Network layer thread up on " + Thread.currentThread().getName());
                // Counts failures over the thread's whole life. The count is not reset after a
                // successful pass, so 100 failures in total end the loop.
                int tries = 100;
                while( bAlive.get() )
                {
                    try
                    {
                        checkReceiveQueue();
                    }
                    catch(Throwable e)
                    {
                        if( trace.general ) trace.error("Throwable exception occured. NetLayer will try to recover. ", e);
                        CommEnvironment.logError(4017,
                                "Exception occured. NetworkLink layer will try to recover. " +
                                CJIO.traceToString(e));
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch(InterruptedException e1) {}
                        // On the 100th failure the throwable is rethrown to the outer catch, which
                        // logs it and lets run return.
                        if (--tries == 0)
                        {
                            throw e;
                        }
                    }
                }
                if( trace.detail ) trace.info("Network layer stopping " + Thread.currentThread().getName());
            }
            catch(Throwable e)
            {
                if( trace.general ) trace.error("Throwable exception occured network layer ending ", e);
                CommEnvironment.logError(4017,
                        "Too many errors occurred.  Network layer ending. " +
                        CJIO.traceToString(e));
            }
        }
    }

    private ArrayList listenerList = new ArrayList();

    public void send(Packet p, boolean dataExpectingReply)
    {
        // Every packet sent through here is marked type 1 before the subclass sees it.
        p.setPacketType(1);
        p.setDataExpectingReply(dataExpectingReply);
        processOutgoingMessage(p);
    }

    protected void init()
    {
    }

    protected void start(String name)
    {
        processingThread = new ProcessingThread();
        processingThread.setName(name + " Processing Thread");
        processingThread.start();
    }

    public boolean isAlive()
    {
        if( processingThread == null ) return false;
        return processingThread.isAlive();
    }

    /**
     * Needs start to have run, since processingThread is dereferenced. Clearing the flag stops the
     * loop after the current pass, and interrupt breaks a blocking wait or the two-second pause.
     * join waits for run to return before the reference is dropped, after which isAlive reports
     * false.
     */
    protected void close()
    {
        processingThread.bAlive.set(false);
        processingThread.interrupt();
        try
        {
            processingThread.join();
        }
        catch(InterruptedException e) {}
        processingThread = null;
    }

    public void registerStackListener(StackListener listener)
    {
        if (listener == null) return;
        synchronized(listenerList)
        {
            // Null is ignored, and a listener that is already registered is not added twice.
            if( !listenerList.contains(listener) ) listenerList.add(listener);
        }
    }

    public void unregisterStackListener(StackListener listener)
    {
        if (listener == null) return;
        synchronized(listenerList)
        {
            listenerList.remove(listener);
        }
    }

    public void notifyListeners(int type, Object args)
    {
        List myCopy;
        synchronized(listenerList)
        {
            // Listeners are called on a copy outside the lock, so one may register or unregister
            // during a callback without changing who receives this round.
            myCopy = new ArrayList(listenerList);
        }
        
        StackListener listener;
        int size = myCopy.size();
        
        for( int i = 0; i < size; i++ )
        {
            listener = (StackListener)myCopy.get(i);
            listener.stackEvent(type, args);
        }
    }
    protected abstract  void checkReceiveQueue();

    protected abstract void processOutgoingMessage(Packet p);

}
