package com.callazo.green.common.foundation;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Typed observable helper: keeps observers of one type, each notified either on the calling
 * thread or on the Swing event queue. The observer lists are copy-on-write, so observers may add
 * or remove themselves while being notified.
 *
 * @param <T> type of the observers
 */
public class ObserverLord<T>
{
    /**
     * What to tell each observer.
     *
     * @param <T> type of the observers
     */
    public static interface ObserverNotification<T>
    {
        public void notify(T toBeNotified);
    }

    /**
     * Volatile, because notifyObservers reads these lists without the lock. A published list is
     * never changed, only replaced by a new copy.
     */
    private volatile List<T> regularObservers = new ArrayList<T>();
    private volatile List<T> eventQueueObservers = new ArrayList<T>();

    /**
     * @param observer to add; an observer already in the chosen list is not added again
     * @param notifyInEventQueue true to be notified on the Swing event queue
     */
    public synchronized void addObserver(T observer, boolean notifyInEventQueue)
    {
        if (notifyInEventQueue)
        {
            // Only the chosen list is checked, so one observer can be in both lists and be told
            // twice.
            if (!eventQueueObservers.contains(observer))
            {
                List<T> copy = new ArrayList<T>(eventQueueObservers);
                copy.add(observer);
                eventQueueObservers = copy;
            }
        }
        else if (!regularObservers.contains(observer))
        {
            List<T> copy = new ArrayList<T>(regularObservers);
            copy.add(observer);
            regularObservers = copy;
        }
    }

    /**
     * Removes the observer from whichever list holds it.
     */
    public synchronized void removeObserver(T observer)
    {
        if (regularObservers.contains(observer))
        {
            List<T> copy = new ArrayList<T>(regularObservers);
            copy.remove(observer);
            regularObservers = copy;
        }
        if (eventQueueObservers.contains(observer))
        {
            List<T> copy = new ArrayList<T>(eventQueueObservers);
            copy.remove(observer);
            eventQueueObservers = copy;
        }
    }

    public synchronized void removeAllObservers()
    {
        regularObservers = new ArrayList<T>();
        eventQueueObservers = new ArrayList<T>();
    }

    public boolean hasObservers()
    {
        return !regularObservers.isEmpty() || !eventQueueObservers.isEmpty();
    }

    /**
     * Regular observers are told on this thread first; event-queue observers are then told on the
     * event queue, and this call waits for them.
     */
    public void notifyObservers(final ObserverNotification<T> notification)
    {
        // If a regular observer throws, the exception leaves this method and no event-queue
        // observer is told.
        notifyAll(regularObservers, notification);

        // Read once, so a replacement during the regular notifications does not change who is told
        // on the queue.
        final List<T> queueObservers = eventQueueObservers;
        if (queueObservers.isEmpty())
        {
            return;
        }
        // invokeAndWait throws when called on the dispatch thread, so observers are told directly
        // there.
        if (EventQueue.isDispatchThread())
        {
            notifyAll(queueObservers, notification);
        }
        else
        {
            try
            {
                // The calling thread blocks until every event-queue observer has been told.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        ObserverLord.this.notifyAll(queueObservers, notification);
                    }
                });
            }
            catch (Exception e)
            {
                // An observer's exception arrives wrapped and is only printed; the observers after
                // it in that run are not told.
                System.out.println("notifyObservers exception: " + e.toString());
            }
        }
    }

    private void notifyAll(List<T> observers, ObserverNotification<T> notification)
    {
        for (T observer : observers)
        {
            notification.notify(observer);
        }
    }
}
