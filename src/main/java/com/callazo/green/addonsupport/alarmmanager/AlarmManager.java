package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.SystemConnection;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;
import com.callazo.green.security.permission.AddOnAPIPermission;

import java.security.AccessController;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * API for obtaining information about currently active alarms.
 *
 * <p>Methods returning {@link Alarm} or {@link AlarmCategory} objects return currently:
 * configured alarms only. The set of alarm categories may change as the system is updated.</p>
 *
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public abstract class AlarmManager
{
    /**
     * @param systemConnection the system connection providing access
     * @return the Alarm Manager for the supplied system connection
     */
    @NotNull
    public static AlarmManager getAlarmManager(SystemConnection systemConnection) {
        // The permission check runs before any bean lookup, so a caller without ALARM_MANAGER gets
        // a SecurityException and no manager.
        AccessController.checkPermission(AddOnAPIPermission.ALARM_MANAGER);
        // The bean is built with the connection as its constructor argument, so each manager is
        // bound to the connection it was given.
        return ApplicationContextFactory.getBean(AlarmManager.class, "alarmManager",
                new Object[]{systemConnection});
    }


    /**
     * Updates the supplied alarm from the server. The alarm supplied to method
     * is used by extract a unique lookup string from with the alarm.
     * The alarm returned be this method will be provided with the
     * alarms current state.
     * <p>This method differs from {@link #lookup(String)} as the supplied alarm
     * may contain an invalid state which this method will use as
     * part of it's refresh operation. However, this method may be slower
     * to use if the supply alarm does not contain the server cached value.
     * Therefore, if you have an existing alarm object and need an updated
     * alarm object, this is the method to call.</p>
     *
     * @param alarm alarm to update
     * @return alarm object for the supplied alarm or an equivalent alarm.
     * @throws UnresolvableException if the supplied alarm cannot be refreshed.
     */
    @NotNull
    public abstract Alarm refresh(@NotNull Alarm alarm) throws UnresolvableException;


    /**
     * Returns an iterator of all of the alarms matching the supplied filter. The
     * iterator may contain zero alarms. This method returns an iterator
     * which evaluates as the iterator is walked.
     *
     * @param alarmFilter the alarm filter to apply when returning the alarms.
     * @return an iterator of {@link Alarm} objects.
     */
    @NotNull
    public abstract Iterator<Alarm> getAlarms(@NotNull AlarmFilter alarmFilter);

    /**
     * Returns an iterator of all of the alarms matching the supplied filter. The
     * iterator may contain zero alarms. The alarms in the returned iterator are
     * walked in reverse order. This method returns an iterator
     * which evaluates as the iterator is walked.
     *
     * @param alarmFilter the alarm filter to apply when returning the alarms.
     * @return an iterator of {@link Alarm} objects.
     */
    @NotNull
    public abstract Iterator<Alarm> getAlarmsReversed(@NotNull AlarmFilter alarmFilter);


    /**
     * Returns an iterator of up to {@code 'max'} alarms matching the supplied filter. The
     * iterator may contain zero alarms. This method returns an iterator
     * which evaluates as the iterator is walked.
     *
     * @param alarmFilter the alarm filter to apply when returning the alarms.
     * @param max the maximum number of alarms returned by the iterator
     * @return an iterator of {@link Alarm} objects.
     */
    @NotNull
    public abstract Iterator<Alarm> getAlarms(@NotNull AlarmFilter alarmFilter, int max);

    /**
     * Returns an iterator of up to {@code 'max'} alarms matching the supplied filter. The
     * iterator may contain zero alarms. The alarms in the returned iterator are
     * walked in reverse order. This method returns an iterator
     * which evaluates as the iterator is walked.
     *
     * @param alarmFilter the alarm filter to apply when returning the alarms.
     * @param max the maximum number of alarms returned by the iterator
     * @return an iterator of {@link Alarm} objects.
     */
    @NotNull
    public abstract Iterator<Alarm> getAlarmsReversed(@NotNull AlarmFilter alarmFilter, int max);

    /**
     * Registers an alarm listener for the specified alarm filter. When
     * this method executes, the Alarm Manager configures a mechanism
     * for sending alarm event in a background thread. All alarm events
     * are re-posted in the event dispatch thread. The listener
     * will not be called from this method.
     * <p>Note that this method will not prevent garbage collection of the
     * listener. It is the calling code's responsibility to determine
     * that the listener is not garbage collected.</p>
     * <p>Notes:<ul>
     * <li>If you are registering multiple listeners, they should be registered
     * with the same instance of the Alarm Manager.</li>
     * <li>You should not register the same listener so different filters
     * and should not call this method twice with the same listener. If not
     * sure, call {@link #unregisterListener(AlarmListener)} first. The Alarm Manager
     * may combine multiple filters for since listener to provide filtered
     * events. If there are any mismatched in filters when the same listener
     * is registered with multi filter match may return.</li>
     * </ul></p>
     *
     * @param alarmFilter the alarm filter to apply when from the listener.
     * @param listener the alarm listener to call when an alarm event occurs.
     */
    public abstract void registerListener(@NotNull AlarmFilter alarmFilter, @NotNull AlarmListener listener);

    /**
     * Unregisters a listener from the Alarm Manager. This method should
     * be called when the listener is no longer needed, preferably
     * in a {@code try..finally} block. This method is idempotent and
     * can be called multiple times by have no effect on the state of
     * the Alarm Manager.
     * @param listener the listener to remove.
     */
    public abstract void unregisterListener(@NotNull AlarmListener listener);


    /**
     * Gets the alarm object for the supplied lookup string.
     */
    @NotNull
    public abstract Alarm lookup(@NotNull String alarmLookupString) throws UnresolvableException;

    /**
     * Gets the collection of alarm categories system-wide.
     */
    @NotNull
    public abstract AlarmCategories categories();

    /**
     * This method will a create an alarm view containing information about the alarms
     * matching the supplied alarm filter. When it returns, all necessary data
     * will have been collected and the view is ready to be displayed. The
     * returned view will be only contain static data and will need
     * to be updated periodically if the information needs to kept current.
     *
     * <p> This method will produce an error if the supplied filter's location
     * is {@code null}. The supplied filter's locations must be a system
     * or model location (not a field/property, a block or a combinator).</p>
     *
     * @param filter the alarm filter to apply when returning the alarms.
     * @return a read-only alarm view of the selected alarms.
     * @throws IllegalArgumentException if {@code filter} does not have a location set.
     * @see AlarmFilter#getLocation()
     * @see AlarmFilterFactory#at
     */
    @NotNull
    public abstract AlarmView createView(@NotNull AlarmFilter filter) throws IllegalArgumentException;

    /**
     * Count all alarms matching the supplied alarm filter. The count will include
     * alarms that are invalid. See {@link #countAlarmsForLocations}
     *
     * @param alarmFilter the alarm filter to count alarms for.
     * @return count of selected alarms.
     */
    public abstract int countAlarms(@NotNull AlarmFilter alarmFilter);

    /**
     * This method counts the valid indicated locations and invalid indicated locations for
     * alarms matching the provided filter. An alarm indicating an invalid location
     * is an alarm that can be safely reported and viewed as an alarm
     * but does not map to locatable object based on its source at this controller.
     * For example, if a mapping of a expression changes, then the alarmed locations
     * for previous generationed alarms will no longer (or possibly) longer be valid.
     * However, this is not the norm.
     *
     * @param filter the alarm filter to apply when returning the counts.
     */
    @NotNull
    public abstract AlarmManager.AlarmCountResults countAlarmsForLocations(@NotNull AlarmFilter filter);

    /**
     * This method counts the valid indicated locations and invalid indicated locations for
     * alarms matching the provided filter. An alarm indicating an invalid location
     * is an alarm that can be safely reported and viewed as an alarm
     * but does not map to locatable object based on its source at this controller.
     * For example, if a mapping of a expression changes, then the alarmed locations
     * for previous generationed alarms will no longer (or possibly) longer be valid.
     * However, this is not the norm.
     *
     * @param filter the alarm filter to apply when returning the counts.
     */
    @NotNull
    public abstract AlarmCountResults countAlarmsForLocationsAndMicroblocks(@NotNull AlarmFilter filter);

    /**
     * This method calculates the counts for each of the alarm state types for alarms matching
     * the supplied filter.
     *
     * @param filter the alarm filter to apply to select the alarms.
     */
    @NotNull
    public abstract Map<AlarmTransitionState, Integer> countAlarmTypes(@NotNull final AlarmFilter filter);

    // invalidAlarmSourceCount counts matching alarms whose source no longer maps to a location.
    // Those alarms are counted here rather than in locationCounts.
    public record AlarmCountResults(
            int invalidAlarmSourceCount,
            Collection<LocationCount> locationCounts
    )
    {}
}
