/*
 * Passes core event-record changes to registered alarm listeners on a single background thread.
 * The shared event listener is registered with the AlarmContext when the first alarm listener is
 * added and unregistered when the last one is removed. Each change batch it receives is queued to
 * the executor. On the worker, each change is wrapped and given a reason, then handed to every
 * listener with a matching filter, while CLEAR changes go to all listeners.
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilter;
import com.callazo.green.addonsupport.alarmmanager.AlarmListener;
import com.callazo.green.common.CallbackLogger;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.core.event.EventChangeNotification;
import com.callazo.green.core.event.EventRangeListener;
import com.callazo.green.extensionsupport.impl.loader.ClassLoaderContextSwitcher;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ListenerManager
{
    private final AlarmContext context;
    private final ThreadPoolExecutor executor;
    private final Map<AlarmListener, List<AlarmFilter>> listenerMap;
    private final EventRangeListener eventListener;

    public ListenerManager(AlarmContext context)
    {
        this.context = context;

        // With no core threads and at most one worker, batches run one at a time in arrival order,
        // and the idle thread ends after two seconds. Once 1000 batches are waiting, DiscardPolicy
        // drops further batches without notice.
        executor = new ThreadPoolExecutor(0, 1, 2, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1000), new ThreadPoolExecutor.DiscardPolicy());
        // Keys are compared by identity, so two equal but distinct listener objects keep separate
        // filter lists.
        listenerMap = new IdentityHashMap<AlarmListener, List<AlarmFilter>> ();
        eventListener = new EventRangeListener()
        {
            public void changedRecords(final List changes)
            {
                executor.execute(new Runnable()
                {
                    public void run()
                    {
                        processChangedRecords(changes);
                    }
                });
            }
        };
    }

    public void addListener(AlarmListener listener,AlarmFilter filter)
    {
        synchronized (listenerMap)
        {
            // Adding the same listener again appends the filter to its list. The event listener is
            // registered only when the map goes from empty to non-empty.
            boolean isFirstListener = false;
            List<AlarmFilter> filters = listenerMap.get(listener);
            if(filters == null)
            {
                isFirstListener = listenerMap.isEmpty();
                filters = new ArrayList<AlarmFilter>();
                listenerMap.put(listener, filters);
            }
            filters.add(filter);

            if(isFirstListener)
                context.registerEventListener(eventListener);
        }
    }

    public void removeListener(AlarmListener listener)
    {
        synchronized(listenerMap)
        {
            // All filters of the listener are removed at once. Removing an unknown listener leaves
            // the registration as it was.
            if(listenerMap.remove(listener) != null)
                if(listenerMap.isEmpty())
                    context.unregisterEventListener(eventListener);
        }
    }

    private void processChangedRecords(List<EventChangeNotification> changes)
    {
        for(EventChangeNotification change : changes)
        {
            AlarmChangeNotification notification = new AlarmChangeNotification(change);
            // Changes whose type maps to no reason are skipped, and no alarm object is built for
            // them.
            if(notification.getReason() != null)
            {
                // A copy of the map is taken under the lock that add and remove take, so listeners
                // are called without holding it.
                Map<AlarmListener, List<AlarmFilter>> snapshot = new IdentityHashMap<AlarmListener, List<AlarmFilter>>();
                synchronized(listenerMap)
                {
                    for(Map.Entry<AlarmListener, List<AlarmFilter>> entry : listenerMap.entrySet())
                        snapshot.put(entry.getKey(), new ArrayList<AlarmFilter>(entry.getValue()));
                }
                for(Map.Entry<AlarmListener, List<AlarmFilter>> entry : snapshot.entrySet())
                {
                    // For CLEAR the condition short-circuits, so filters are never consulted.
                    if(notification.getReason() == AlarmListener.Reason.CLEAR || anyFilterMatches(entry.getValue(), notification.getRecord()))
                    {
                        notifyListener(entry.getKey(), notification);
                    }
                }
            }
        }
    }

    private boolean anyFilterMatches(List<AlarmFilter> filters, CoreEventRecordUnmodifiable record)
    {
        for(AlarmFilter filter : filters)
        {
            // A filter that is not an AlarmFilterImpl throws ClassCastException here.
            if(((AlarmFilterImpl)filter).matches(record))
                return true;
        }
        return false;
    }

    private void notifyListener(AlarmListener listener, AlarmChangeNotification notification)
    {
        CallbackLogger callbackLogger = new CallbackLogger();
        // try-with-resources closes the switcher whether or not handleAlarm throws.
        try(ClassLoaderContextSwitcher contextSwitcher = new ClassLoaderContextSwitcher(listener))
        {
            listener.handleAlarm(notification.getAlarm(), notification.getReason());
            // Slow calls are logged only when handleAlarm returns normally.
            callbackLogger.testAndLogSlowExecution(listener);
        }
        catch (Error | Exception e)
        {
            // Errors as well as exceptions are caught, so one failing listener neither stops the
            // others nor ends the worker thread.
            callbackLogger.logFault("AlarmListener.handleAlarm failed: ", e);
        }
    }

    // Maps the core change type codes to listener reasons; unmapped codes yield null
    private AlarmListener.Reason determineReason(EventChangeNotification changeNote)
    {
        // Codes 2 and 8 both give ACKNOWLEDGED. Any other code, such as 3, falls through to null,
        // and processChangedRecords drops the change.
        switch (changeNote.type)
        {
            case 0:
                return AlarmListener.Reason.ADDED;
            case 1:
                return AlarmListener.Reason.DELETED;
            case 2:
            case 8:
                return AlarmListener.Reason.ACKNOWLEDGED;
            case 4:
                return AlarmListener.Reason.CLEAR;
            case 6:
                return AlarmListener.Reason.TO_NORMAL;
            case 9:
                return AlarmListener.Reason.CLOSED;
        }
        return null;
    }

    /**
     * Wraps one change and caches the alarm and reason derived from it. Repeated getReason calls
     * in the listener loop don't redo the switch, and all listeners for a change receive the same
     * Alarm instance.
     */
    private class AlarmChangeNotification
    {
        private final EventChangeNotification change;
        private Alarm alarm;
        private AlarmListener.Reason reason;

        private AlarmChangeNotification(EventChangeNotification change)
        {
            this.change = change;
        }

        public CoreEventRecordUnmodifiable getRecord()
        {
            return change.record;
        }

        public Alarm getAlarm()
        {
            // The AlarmImpl is built on first use, so it is created only when a listener is
            // actually notified.
            if(alarm == null)
                alarm = new AlarmImpl(getRecord(), context);
            return alarm;
        }

        public AlarmListener.Reason getReason()
        {
            if(reason == null)
                reason = determineReason(change);
            return reason;
        }
    }
}
