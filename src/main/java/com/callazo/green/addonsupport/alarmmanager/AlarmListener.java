package com.callazo.green.addonsupport.alarmmanager;

import org.jetbrains.annotations.NotNull;

/**
 * An alarm listener that provides notifications about changes in alarm state (added, deleted, acknowledged, etc.).
 * To register an alarm listener:
 * <ol><li>Obtain an instance of {@link AlarmManager alarm manager}.</li>
 * <li>Register an alarm listener using a specific {@link AlarmFilter alarm filter}</li></ol>
 * Alarm listeners are invoked in the event dispatch thread so handlers should not take an excessive
 * amount of time to perform their operations. Alarm listeners are invoked when the alarm itself
 * is changed. Modifications to other alarm objects do not cause a modification to the
 * alarm state event. For example, if a source value changes and this change of state modifies
 * the conditions of an alarm, neither updates to the source value or the alarms result are delivered.
 * <p>Instances of AlarmListener are only weakly held by the Alarm Manager to prevent
 * blocking of the garbage collection of listeners if (a) the listener goes out of
 * scope without being detected or (b) either the AlarmManager or add-on fail to clean
 * up after themselves properly. Note that alarm listeners may be retained
 * in memory even after being unregistered.</p>
 *
 */
public interface AlarmListener {
    /**
     * Handle alarm event from the Alarm Manager. This event can be:
     * <ul><li>New alarm
     * <li>Deleted alarm
     * <li>Acknowledged alarm
     * <li>Returned to normal
     * <li>Forced to normal</ul>
     * Note: This listener will be called on the event dispatch thread.
     */
    void handleAlarm(@NotNull Alarm alarm, @NotNull Reason reason);

    /**
     * The reason the alarm event is reported
     */
    enum Reason {
        /**
         * Listener executed because the alarm was added.
         */
        ADDED,

        /**
         * Listener executed because the alarm was deleted.
         */
        DELETED,

        /**
         * Listener executed because the alarm was acknowledged.
         */
        ACKNOWLEDGED,

        /**
         * Listener executed because the alarm was forced to normal.
         */
        CLEAR,

        /**
         * Listener executed because the alarm returned to normal.
         */
        TO_NORMAL,

        /**
         * Listener executed because the alarm was closed.
         */
        CLOSED
    }
}
