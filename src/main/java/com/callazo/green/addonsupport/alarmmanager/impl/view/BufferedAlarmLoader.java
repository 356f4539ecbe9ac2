package com.callazo.green.addonsupport.alarmmanager.impl.view;

import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmListener;
import com.callazo.green.common.CallbackLogger;
import com.callazo.green.extensionsupport.impl.loader.ClassLoaderContextSwitcher;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Implements an {@link AlarmLoader} that retrieves chunks of alarm data as needed based on the
 * the last loaded chunk of queried alarm data.
 *
 */
public class BufferedAlarmLoader implements AlarmLoader {
    private final AlarmLoader loader;
    private final AlarmBuffer buffer;

    private Alarm newestAlarm;
    private Alarm oldestAlarm;

    public BufferedAlarmLoader(AlarmLoader loader, int bufferSize) {
        this.loader = loader;
        buffer = new AlarmBuffer(bufferSize);
    }

    /**
     * Creates an AlarmListener bound to this BufferedAlarmLoader that wraps the given AlarmListener.
     * The created AlarmListener should be passed to one or more AlarmLoader's to add.
     */
    public AlarmListener createAlarmListener(final @NotNull AlarmListener listener) {
        return new AlarmListener() {
            @Override
            public void handleAlarm(@NotNull Alarm alarm, @NotNull Reason reason) {
                // The wrapped listener is called only when the buffer changed in a way the caller
                // can see.
                if (handleAlarmCallback(alarm, reason)) {
                    CallbackLogger callbackLogger = new CallbackLogger();
                    // The listener runs under its own context class loader, and any Error or
                    // Exception is logged so it never reaches the loader that fired the event.
                    try (ClassLoaderContextSwitcher contextSwitcher = new ClassLoaderContextSwitcher(listener)) {
                        listener.handleAlarm(alarm, reason);
                        callbackLogger.testAndLogSlowExecution(listener);
                    } catch (Error | Exception e) {
                        callbackLogger.logFault("BufferedAlarmLoader's AlarmListener.handleAlarm failed: ", e);
                    }
                }
            }
        };
    }

    /**
     * Sets the current number of queried alarms to put in the buffer.
     * @param size The new number of alarm to have in the buffer.
     */
    public void setBufferSize(int size) {
        buffer.setLength(size);
    }

    private boolean invokeCallback(int startIdx, int endIdx, @NotNull Callback callback) {
        // Returns false for a range outside the buffer so callers fall back to the loader; the
        // callback is invoked only on success.
        if(startIdx < 0 || endIdx > buffer.size())
            return false;
        List<Alarm> results = buffer.subList(startIdx, endIdx);
        callback.handleResults(results);
        return true;
    }

    /**
     * A count equal to the buffer length is accepted; only larger counts throw.
     */
    private void checkCountNotLargerThanBufferSize(int count) {
        if (count > buffer.length())
            throw new IllegalArgumentException("count (" + count + ") must be smaller than buffer size (" + buffer.length() + ")");
    }

    @Override
    public synchronized void getOldestAlarms(int count, @NotNull Callback callback) {
        checkCountNotLargerThanBufferSize(count);

        if(oldestAlarm != null) {
            int idx = buffer.findIndex(oldestAlarm);
            if (idx >= 0 && invokeCallback(idx, Math.min(idx + count, buffer.size()), callback))
                return;
        }

        // Always asks the wrapped loader for a full buffer length, not just count, so later
        // requests can be served from the buffer.
        loader.getOldestAlarms(buffer.length(), new Callback() {
            @Override
            public void handleResults(@NotNull List<Alarm> alarms) {
                synchronized (BufferedAlarmLoader.this) {
                    buffer.insert(alarms);
                    // Records the new oldest end so the next getOldestAlarms call can be answered
                    // without the loader.
                    oldestAlarm = buffer.getOldestInBuffer();
                    invokeCallback(0, Math.min(count, buffer.size()), callback);
                }
            }
        });
    }

    @Override
    public synchronized void getNewestAlarms(int count, @NotNull Callback callback) {
        checkCountNotLargerThanBufferSize(count);

        if(newestAlarm != null) {
            // findIndex is treated as returning -1 for a missing alarm, so the +1 makes idx the
            // exclusive end of the slice and a miss becomes 0, which skips the buffer and goes to
            // the loader.
            int idx = buffer.findIndex(newestAlarm) + 1;
            if (idx >= 1) {
                int startIdx = idx - count;
                // A negative start is clamped to 0 only when the buffer already holds the newest
                // known alarm; otherwise invokeCallback rejects it and a fresh chunk is loaded.
                if(startIdx < 0)
                    if(buffer.getNewestInBuffer() == newestAlarm)
                        startIdx = 0; // No more alarms to acquire from the loader.
                if (invokeCallback(startIdx, idx, callback))
                    return;
            }
        }

        loader.getNewestAlarms(buffer.length(), new Callback() {
            @Override
            public void handleResults(@NotNull List<Alarm> alarms) {
                synchronized (BufferedAlarmLoader.this) {
                    buffer.insert(alarms);
                    newestAlarm = buffer.getNewestInBuffer();
                    // For a buffer of 50 and count 20 this returns indices 30 to 50, the newest 20
                    // alarms.
                    invokeCallback(Math.max(buffer.size() - count, 0), buffer.size(), callback);
                }
            }
        });
    }

    @Override
    public synchronized void getAlarmsNewerThan(@NotNull Alarm position, int count, @NotNull Callback callback) {
        checkCountNotLargerThanBufferSize(count);
        int idx = buffer.findIndex(position);
        if (idx >= 0) {
            int endIdx = idx + count;
            if(endIdx > buffer.size()) {
                // The end is clamped to the buffer size only when the buffer reaches the newest
                // alarm; otherwise the out-of-range end forces a reload from the loader.
                if (buffer.getNewestInBuffer() == newestAlarm)
                    endIdx = buffer.size(); // No more alarms to acquire from the loader.
            }
            if (invokeCallback(idx, endIdx, callback))
                return;
        }
        loader.getAlarmsNewerThan(position, buffer.length(), new Callback() {
            @Override
            public void handleResults(@NotNull List<Alarm> alarms) {
                synchronized (BufferedAlarmLoader.this) {
                    buffer.insert(alarms);
                    invokeCallback(0, Math.min(count, buffer.size()), callback);
                }
            }
        });
    }

    @Override
    public synchronized void getAlarmsOlderThan(@NotNull Alarm position, int count, @NotNull Callback callback) {
        checkCountNotLargerThanBufferSize(count);
        int idx = buffer.findIndex(position) + 1;
        if(idx >= 1) {
            int startIdx = idx - count;
            if(startIdx < 0) {
                // Same rule on the old end: clamp to 0 only if nothing older exists beyond the
                // buffer.
                if(buffer.getOldestInBuffer() == oldestAlarm)
                    startIdx = 0; // No more alarms to acquire from the loader.
            }
            if(invokeCallback(startIdx, idx, callback))
                return;
        }
        loader.getAlarmsOlderThan(position, buffer.length(), new Callback() {
            @Override
            public void handleResults(@NotNull List<Alarm> alarms) {
                synchronized (BufferedAlarmLoader.this) {
                    buffer.insert(alarms);
                    invokeCallback(Math.max(buffer.size() - count, 0), buffer.size(), callback);
                }
            }
        });
    }

    @Override
    public synchronized void getAlarmsNewerThan(@NotNull Date date, int count, final @NotNull Callback callback) {
        checkCountNotLargerThanBufferSize(count);
        int idx = buffer.findInsertionIndex(date);
        if(idx >= 0) {
            int endIdx = idx + count;
            if (newestAlarm != null && buffer.getNewestInBuffer() == newestAlarm)
                endIdx = Math.min(endIdx, buffer.size()); // No more alarms to acquire from the loader.
            if (invokeCallback(idx, endIdx, callback))
                return;
        }
        loader.getAlarmsNewerThan(date, buffer.length(), new Callback() {
            @Override
            public void handleResults(@NotNull List<Alarm> alarms) {
                synchronized (BufferedAlarmLoader.this) {
                    buffer.insert(alarms);
                    invokeCallback(0, Math.min(count, buffer.size()), callback);
                }
            }
        });
    }

    // Callback from the Loader's AlarmListener.
    private synchronized boolean handleAlarmCallback(@NotNull Alarm alarm, @NotNull AlarmListener.Reason reason) {
        switch (reason) {
            case ADDED:
                return handleAlarmAdded(alarm);

            case DELETED:
                return handleAlarmDeleted(alarm);

            case ACKNOWLEDGED:
            case TO_NORMAL:
            case CLOSED:
                return handleAlarmChanged(alarm);

            case CLEAR:
                return handleAlarmsCleared();

            default:
                return false;
        }
    }

    // Returns true if the caller's AlarmListener.handleAlarm() should be invoked.
    private boolean handleAlarmAdded(Alarm alarm) {
        // A higher compareTo means newer. The new alarm joins the buffer only if the buffer held
        // the previous newest, so the buffer stays one unbroken run of alarms.
        if(newestAlarm != null && alarm.compareTo(newestAlarm) > 0) { // NB: Alarms are compared by inverse age.
            Alarm prevNewest = newestAlarm;
            newestAlarm = alarm;
            if(buffer.getNewestInBuffer().equals(prevNewest)) {
                buffer.insertAsNewest(alarm);
                return true;
            }
        } else if(oldestAlarm != null && alarm.compareTo(oldestAlarm) < 0) {
            Alarm prevOldest = oldestAlarm;
            oldestAlarm = alarm;
            if(buffer.getOldestInBuffer().equals(prevOldest)) {
                buffer.insertAsOldest(alarm);
                return true;
            }
        } else {
            // An alarm between the known ends is added only if its position falls inside the
            // buffered range.
            return buffer.insertIfInBuffer(alarm);
        }
        return false;
    }

    // Returns true if the caller's AlarmListener.handleAlarm() should be invoked.
    private boolean handleAlarmDeleted(Alarm alarm) {
        if(newestAlarm != null && alarm.equals(newestAlarm)) {
            if(buffer.getNewestInBuffer().equals(newestAlarm)) {
                buffer.removeNewest(); // The deleted alarm is the newest and is also in the buffer.
                newestAlarm = buffer.getNewestInBuffer();
                return true;
            } else {
                // The buffer no longer reaches the newest end, so newest-relative requests must
                // reload.
                newestAlarm = null; // We can no longer track newest alarms.
            }
        } else if(oldestAlarm != null && alarm.equals(oldestAlarm)) {
            if(buffer.getOldestInBuffer().equals(oldestAlarm)) {
                buffer.removeOldest(); // The deleted alarm is the oldest and is also in the buffer.
                oldestAlarm = buffer.getOldestInBuffer();
                return true;
            } else {
                // The buffer no longer reaches the oldest end, so oldest-relative requests must
                // reload.
                oldestAlarm = null; // We can no longer track oldest alarms.
            }
        } else {
            return buffer.removeIfInBuffer(alarm);
        }
        return false;
    }

    // Always returns true or false based on whether alarm is in the buffer.
    private boolean handleAlarmChanged(Alarm alarm) {
        int idx = buffer.findIndex(alarm);
        if(idx >= 0) {
            // The alarm is replaced in place; ACKNOWLEDGED, TO_NORMAL and CLOSED are taken as not
            // moving its position.
            buffer.set(idx, alarm);
            return true;
        }
        return false;
    }

    // Always returns true (equivalent to start queried over).
    private boolean handleAlarmsCleared() {
        // Dropping both end markers makes the next request reload from the loader.
        buffer.clear();
        newestAlarm = null;
        oldestAlarm = null;
        return true;
    }
}
