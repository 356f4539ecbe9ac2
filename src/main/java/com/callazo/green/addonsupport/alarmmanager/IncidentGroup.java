package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.SystemRuntimeException;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * <p>Indicates that an incident group is part of an incident. An incident group is a sequence
 * of alarms in a single system that is tied to single incident.
 * An incident group will only have one start alarm and one return-to-normal alarm.
 */
public interface IncidentGroup {

    /**
     * Returns all alarms in this incident group.
     */
    public @NotNull List<Alarm> getAlarms();

    /**
     * Returns the alarm that started this incident group.
     */
    public @NotNull Alarm getStartAlarm();

    /**
     * Returns a List of Alarms that started after the initial Alarm and before the return to normal
     */
    public @NotNull List<Alarm> getSubsequentAlarms();

    /**
     * <p>Returns the alarm that returned the incident to normal.</p>
     * <p>This method returns a valid value if {@link #isConfiguredToReturnToNormal()} returns true.
     * Before calling this method, be sure to check isConfiguredToReturnToNormal().</p>
     *
     * @return The alarm that resulted in the return to normal.
     * @throws IllegalStateException if no return to normal alarm is available.
     */
    public @NotNull Alarm getReturnToNormalAlarm() throws IllegalStateException;

    /**
     * <p>Returns true if this incident is to be automatically closed when the return to normal
     * alarm is received. Returns false otherwise.</p>
     * @return true if the return to normal alarm will result in the incident being automatically closed,
     * and false otherwise.
     */
    boolean isConfiguredToReturnToNormal();

    /**
     * <p>Returns true if return to normal value is "Pending", "Manual", "Received", has a "Received Time",
     * or "Return to Normal Time".</p>
     * @return true if the incident has returned to normal. False otherwise.
     */
    boolean isReturnedToNormal();

    /**
     * <p>Returns true if the incident has been closed.</p>
     *
     * @return true if the incident has been closed. False otherwise.
     */
    public boolean isClosed();

    /**
     * <p>Returns the closed time of the incident group. This will return a date that
     * is per Java.util.Date's docs, "formatted and parsed... as a millisecond value.
     * Thus, it is independent of calendar systems and time zones."

     * The value returned by this method can be compared to the server time by formatting it
     * through the same system the Alarm UI uses to format dates into strings.</p>
     *
     * @return a time that corresponds to the Closed Date for this incident
     */
    public @NotNull Date getClosedTime() throws IllegalStateException;

    /**
     * <p>Returns true if the incident group can be closed, given the current
     * return to normal and acknowledged text values for the alarm in this incident.
     * Also returns false if the incident is already closed, or is configured to be automatically closed
     * on return to normal.</p>
     *
     * <p>This property may change as the underlying alarm data changes. It cannot be assumed
     * that when true was returned at one point in time that it will continue to
     * be returned at future points in time.</p>
     *
     * @return true if this incident can be closed, given the current state.
     */
    public boolean canClose();

    /**
     * Performs a close of this incident.
     * If the action returns before the action has completed, a
     * {@link AlarmActionTimeoutException} is thrown.
     *
     * @throws AlarmActionTimeoutException If the action times out.
     * @throws SystemRuntimeException      An unexpected condition occurs.
     * @throws UnsupportedOperationException      Implementation does not support this operation.
     */
    public void doClose() throws AlarmActionTimeoutException, SystemRuntimeException, UnsupportedOperationException;
}
