package com.callazo.green.common.foundation;

import java.awt.EventQueue;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**A convenience class for implementing an observable.  Simply notify this in methods that update state and add/remove observers to the internal implementation.  This is safe from concurrency issues as the observer list is treated as a copy-on-write list.*/
public class ObservableOverlord
{
    private List regularObservers;
    private List eventQueueObservers;

    public ObservableOverlord()
    {
        regularObservers = new Vector();
        eventQueueObservers = new Vector();
    }

    public void addObserver(Object observer, boolean notify_in_eventQueue)
    {
        if (!notify_in_eventQueue)
        {
            // The check prevents duplicates within one list. The same observer can still sit in
            // both lists and be notified twice.
            if (!regularObservers.contains(observer))
            {
                // Copy-on-write: a notification already iterating the old list keeps that snapshot
                // and is not disturbed.
                regularObservers = new Vector(regularObservers);
                regularObservers.add(observer);
            }
        }
        else
        {
            if (!eventQueueObservers.contains(observer))
            {
                eventQueueObservers = new Vector(eventQueueObservers);
                eventQueueObservers.add(observer);
            }
        }
    }

    /**
     * Removes the observer from both lists, whichever it was added to.
     */
    /**
     * @return the observers, those told directly first, then those told on the event queue
     */
    public List getObservers()
    {
        List all = new Vector(regularObservers);
        all.addAll(eventQueueObservers);
        return all;
    }

    public boolean hasObservers()
    {
        return !regularObservers.isEmpty() || !eventQueueObservers.isEmpty();
    }

    public void removeObserver(Object observer)
    {
        if (regularObservers.contains(observer))
        {
            regularObservers = new Vector(regularObservers);
            regularObservers.remove(observer);
        }
        if (eventQueueObservers.contains(observer))
        {
            eventQueueObservers = new Vector(eventQueueObservers);
            eventQueueObservers.remove(observer);
        }
    }

    public void notifyObservers(final ObserverNotification notification)
    {
        // Notifications for the regular (non-eventQueue) observers are fired here
        notifyObserversInternal(regularObservers, notification);

        // This method handles the event queue specific observer notifications
        notifyObserversInEventQueueThread(notification);
    }

    private void notifyObserversInEventQueueThread(final ObserverNotification notification)
    {
        if (eventQueueObservers.isEmpty())
            return;

        if (EventQueue.isDispatchThread())
        {
            notifyObserversInternal(eventQueueObservers, notification);
        }
        else
        {
            try
            {
                // Blocks the caller until the event-queue observers finish. Interruption or an
                // exception thrown by an observer is printed and swallowed.
                SwingUtilities.invokeAndWait(new Runnable()
                        {
                            public void run()
                            {
                                notifyObserversInternal(eventQueueObservers, notification);
                            }
                        });
            } catch (Exception e)
            {
                System.out.println("notifyObservers exception: " + e.toString());
            }
        }
    }

    private void notifyObserversInternal(List observers, ObserverNotification notification)
    {
        Iterator iterator = observers.iterator();
        while (iterator.hasNext())
        {
            Object observer = iterator.next();
            notification.notify(observer);
        }
    }
}
