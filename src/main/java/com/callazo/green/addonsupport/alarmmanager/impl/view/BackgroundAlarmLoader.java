/*
 * Runs alarm queries against the AlarmManager on a supplied executor and hands each result to the
 * caller's callback on that executor's thread. Each request copies the configured filter,
 * optionally adds an inclusive bound at an alarm or date, and loads at most count alarms. Requests
 * that take the newest or older-than alarms read the manager's reversed iterator and then put the
 * list back into forward order. Alarm-change notifications are wrapped to run on the same
 * executor, and the last registered wrapper is unregistered from the manager on finalization.
 */
package com.callazo.green.addonsupport.alarmmanager.impl.view;

import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilter;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilterFactory;
import com.callazo.green.addonsupport.alarmmanager.AlarmListener;
import com.callazo.green.addonsupport.alarmmanager.AlarmManager;
import com.callazo.green.common.CallbackLogger;
import com.callazo.green.extensionsupport.impl.loader.ClassLoaderContextSwitcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

/**
 * This is an AlarmLoader implementation that loads alarms using the AlarmManager's
 * loading capabilities.  It does not do any filtering.
 */
public class BackgroundAlarmLoader implements AlarmLoader {

    private final AlarmManager alarmManager;
    private final AlarmFilter filter;
    private final Executor executor;

    /**
     * Holds the wrapper currently registered with the manager, or null before
     * registerAlarmListener; getAndSet swaps it atomically, so each registration unregisters the
     * wrapper it replaced.
     */
    private final AtomicReference<AlarmListener> listenerRef = new AtomicReference<AlarmListener>();

    public BackgroundAlarmLoader(AlarmManager alarmManager, AlarmFilter filter, Executor executor) {
        this.alarmManager = alarmManager;
        this.filter = filter;
        this.executor = executor;
    }

    public void registerAlarmListener(final AlarmListener listener) {
        // Only the most recent wrapper is kept for unregistering during finalize; registering again
        // unregisters the previous wrapper from the manager.
        AlarmListener wrapper = new AlarmListener() {
            public void handleAlarm(@NotNull final Alarm alarm, @NotNull final Reason reason) {
                // The manager's thread only queues the work; the client listener runs later on the
                // executor, interleaved with loads in submission order when the executor has one
                // thread.
                executor.execute(new Runnable() {
                    public void run() {
                        CallbackLogger callbackLogger = new CallbackLogger();
                        // Errors and exceptions from the client listener are logged rather than
                        // thrown, so the executor thread keeps running.
                        try (ClassLoaderContextSwitcher contextSwitcher = new ClassLoaderContextSwitcher(listener)) {
                            listener.handleAlarm(alarm, reason);
                            callbackLogger.testAndLogSlowExecution(listener);
                        }
                        catch (Error e) {
                            callbackLogger.logFault("BackgroundAlarmLoader's AlarmListener.handleAlarm failed: ", e);
                        }
                        catch (Exception e) {
                            callbackLogger.logFault("BackgroundAlarmLoader's AlarmListener.handleAlarm failed: ", e);
                        }
                    }
                });
            }
        };
        AlarmListener previous = listenerRef.getAndSet(wrapper);
        if (previous != null) {
            alarmManager.unregisterListener(previous);
        }
        // The filter given at construction decides which alarm changes reach the wrapper.
        alarmManager.registerListener(filter, wrapper);
    }

    @Override
    protected void finalize() throws Throwable {
        AlarmListener listener = listenerRef.get();
        if (listener != null) {
            // The wrapper that was registered with the manager is the one unregistered.
            alarmManager.unregisterListener(listener);
        }
    }

    public void getOldestAlarms(int count, @NotNull Callback callback) {
        loadAlarmsInBackground(filter, false, count, callback);
    }

    public void getNewestAlarms(int count, @NotNull Callback callback) {
        loadAlarmsInBackground(filter, true, count, callback);
    }

    public void getAlarmsNewerThan(@NotNull Alarm position, int count, @NotNull Callback callback) {
        // The bound is inclusive, so the position alarm itself is part of the result when it
        // passes the filter.
        AlarmFilter useFilter = AlarmFilterFactory.newInstance().copy(filter).from(position, AlarmFilterFactory.Clusive.Inclusive).create();
        loadAlarmsInBackground(useFilter, false, count, callback);
    }

    public void getAlarmsOlderThan(@NotNull Alarm position, int count, @NotNull Callback callback) {
        AlarmFilter useFilter = AlarmFilterFactory.newInstance().copy(filter).to(position, AlarmFilterFactory.Clusive.Inclusive).create();
        // Reads backwards from the position so the count alarms nearest to it are taken;
        // loadAlarmsInBackground then restores forward order.
        loadAlarmsInBackground(useFilter, true, count, callback);
    }

    // A copy of the client's filter is made with the date as an inclusive lower bound.
    public void getAlarmsNewerThan(@NotNull Date date, int count, @NotNull Callback callback) {
        AlarmFilter useFilter = AlarmFilterFactory.newInstance().copy(filter).from(date, AlarmFilterFactory.Clusive.Inclusive).create();
        loadAlarmsInBackground(useFilter, false, count, callback);
    }

    private void loadAlarmsInBackground(final AlarmFilter useFilter, final boolean reversed, final int count, final Callback callback) {
        executor.execute(new Runnable() {
            public void run() {
                // count goes to the manager and is also enforced by the loop, so a longer iterator
                // still yields at most count alarms; an empty iterator gives an empty list.
                Iterator<Alarm> alarms = reversed ? alarmManager.getAlarmsReversed(useFilter, count) : alarmManager.getAlarms(useFilter, count);
                List<Alarm> list = new ArrayList<Alarm>(count);
                for (int i = 0 ; i < count && alarms.hasNext() ; i++) {
                    list.add(alarms.next());
                }
                if (reversed) {
                    // Restores forward order, e.g. a reversed read yielding C, B, A delivers A, B,
                    // C.
                    Collections.reverse(list);
                }
                // The callback runs on the executor thread and receives a read-only list.
                callback.handleResults(Collections.unmodifiableList(list));
            }
        });
    }
}
