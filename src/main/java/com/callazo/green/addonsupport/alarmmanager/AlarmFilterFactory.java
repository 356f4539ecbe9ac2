package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Creates alarm filters to filter alarms from the Alarm Manager. This class uses a mutable
 * builder design pattern.
 */
public abstract class AlarmFilterFactory
{
    /**
     * An enumeration defining how a value should match; either the value is included
     * or excluded from the matched set. For example, an inclusive endpoint means
     * that value can start at (and including this actual value) whereas an exclusive
     * endpoint needs to start from a value that is greater than the supplied value.
     */
    public enum Clusive
    {
        /**
         * Inclusive keeps an alarm whose time equals the endpoint. Exclusive drops it.
         */
        Inclusive, Exclusive
    }

    /**
     * An static constructor to create a filter factory.
     *
     * @return a new filter factory
     */
    @NotNull
    public static AlarmFilterFactory newInstance()
    {
        // Looks up the factory bean in the application context. The builder is mutable, so callers
        // should not share one instance across threads.
        return ApplicationContextFactory.getBean(AlarmFilterFactory.class);
    }

    /**
     * Creates a copy of this filter.
     */
    @NotNull
    public abstract AlarmFilterFactory copy(@NotNull AlarmFilter filter);

    /**
     * Sets the starting date and clusively for the filter.
     */
    @NotNull
    public abstract AlarmFilterFactory from(@NotNull Date fromDate, Clusive fromClusive);

    /**
     * Sets the ending date and clusively for the filter.
     */
    @NotNull
    public abstract AlarmFilterFactory to(@NotNull Date toDate, Clusive toClusive);

    /**
     * Sets the starting alarm for the filter. This time this alarm is generated will be used to
     * compute applicable alarms.
     */
    @NotNull
    public abstract AlarmFilterFactory from(@NotNull Alarm fromAlarm, Clusive fromClusive);

    /**
     * Sets the ending alarm and clusively for the filter.
     */
    @NotNull
    public abstract AlarmFilterFactory to(@NotNull Alarm toAlarm, Clusive toClusive);

    /**
     * Sets the starting receipt date and clusively for the filter.
     */
    @NotNull
    public abstract AlarmFilterFactory fromReceipt(@NotNull Date fromReceiptDate, Clusive fromReceiptClusive);

    /**
     * Sets the ending receipt date and clusively for the filter.
     */
    @NotNull
    public abstract AlarmFilterFactory toReceipt(@NotNull Date toReceiptDate, Clusive toReceiptClusive);

    /**
     * Sets the date to be active at for the filter.
     */
    @NotNull
    public abstract AlarmFilterFactory activeAt(@NotNull Date activeAt);

    /**
     * Inverts the meaning of the active at date for the filter.
     */
    @NotNull
    public abstract AlarmFilterFactory activeAtReversed();

    /**
     * Directs the alarm manager to select only alarms with a source at
     * or above the supplied location. You can call this method
     * with a non-"model" or non-"system" alarm location but
     * it will probably never return alarms except for the case
     * of alarms at the same location.
     *
     * @param location a location to restrict the filter to.
     * @throws IllegalArgumentException if {@code location} is {@code null}.
     */
    @NotNull
    public abstract AlarmFilterFactory at(@NotNull Location location) throws IllegalArgumentException;

    /**
     * Directs the Alarm Manager to set a constraint on the current location to make sure
     * the selected alarms match the supplied locations exactly. This call will produce
     * an error if no location is set.
     *
     * @see AlarmFilter#getLocation()
     */
    @NotNull
    public abstract AlarmFilterFactory atLocationOnly();

    /**
     * Restrict the filter to only about from the supplied categories. If this is set,
     * the filter will cause the Alarm Manager to not select alarms from any categories
     * except these. You can mix the use of the include and exclude method. In the end,
     * only the categories added to the include set that are not also in the exclude set
     * will be included.
     *
     * @param categories the categories to include; all categories must be different than
     *                   categories passed to the {@link #exclude exclude(AlarmCategory...)} method.
     */
    @NotNull
    public abstract AlarmFilterFactory include(@NotNull AlarmCategory... categories);

    /**
     * Restrict the filter to only about from the supplied categories. If this is set,
     * the filter will cause the Alarm Manager to not select alarms from any categories
     * except these. You can mix the use of the include and exclude method. In the end,
     * only the categories added to the include set that are not also in the exclude set
     * will be included.
     *
     * @param categories the categories to include; all categories must be different than
     *                   categories passed to the {@link #exclude exclude(AlarmCategory...)} method.
     */
    @NotNull
    public abstract AlarmFilterFactory include(@NotNull Collection<AlarmCategory> categories);

    /**
     * Restrict the filter to not select from the supplied categories. If this is set,
     * the filter will cause the Alarm Manager to not select alarms from the specified categories.
     * You can mix the use of the include and exclude method. In the end, only the
     * categories added to the include set that are not also in the exclude set
     * will be included.
     *
     * @param categories the categories to exclude; all categories must be different than
     *                   categories passed to the {@link #include include(AlarmCategory...)} method.
     */
    @NotNull
    public abstract AlarmFilterFactory exclude(@NotNull AlarmCategory... categories);

    /**
     * Restrict the filter to not select from the supplied categories. If this is set,
     * the filter will cause the Alarm Manager to not select alarms from the specified categories.
     * You can mix the use of the include and exclude method. In the end, only the
     * categories added to the include set that are not also in the exclude set
     * will be included.
     *
     * @param categories the categories to exclude; all categories must be different than
     *                   categories passed to the {@link #include include(AlarmCategory...)} method.
     */
    @NotNull
    public abstract AlarmFilterFactory exclude(@NotNull Collection<AlarmCategory> categories);


    /**
     * Restrict the filter to only "to" one of the supplied transition statues. If this is
     * set, the filter will cause the Alarm Manager to not select alarms except
     * those whose "to" state matches one of the supplied state.
     *
     * @param toStates the "to" states restrict to
     */
    @NotNull
    public abstract AlarmFilterFactory toTransitionState(@NotNull AlarmTransitionState... toStates);

    /**
     * Restrict the filter to only "from" one of the supplied transition statues. If this is
     * set, the filter will cause the Alarm Manager to not select alarms except
     * those whose "from" state matches one of the supplied state.
     *
     * @param fromStates the "from" states restrict to
     */
    @NotNull
    public abstract AlarmFilterFactory fromTransitionState(@NotNull AlarmTransitionState... fromStates);

    /**
     * Restricts the selection of alarms whose acknowledgement is pending. Not all
     * alarms require acknowledgement from operators and when this flag is not
     * set, the alarms that do not require acknowledgement will still be selected.
     * However, when this flag is set, only the alarms that have not been acknowledged
     * and are configured to acknowledged up closed the alarm. This does no set a flag
     * preventing alarms that are configured to not be acknowledged to close an alarm.
     *
     * @see Alarm#isConfiguredToBeAcknowledged()
     * @see Alarm#isAcknowledged()
     */
    @NotNull
    public abstract AlarmFilterFactory byAcknowledgePending();

    /**
     * Restricts the selection of alarms that have haven't return to normal. Not all
     * alarms require returning to normal in order to down closed an alarm and when
     * this flag is not set, the alarms that do not require return to normal will
     * still be selected. However when this flag is set, only the alarms
     * that returned to normal and are configured to return to normal close the alarm. This
     * does not set a flag preventing alarms that have returned to normal but are configured
     * to remain open.
     *
     * @see Alarm#isConfiguredToReturnToNormal()
     * @see Alarm#getReturnToNormalTime()
     */
    @NotNull
    public abstract AlarmFilterFactory byReturnToNormalPending();

    /**
     * Restricts the selection of alarms to select only closed alarms or remove only closed alarms.
     * A closed alarm has return to normal (unless configured to not return to normal) and has
     * been acknowledged unless (the alarms is configured as not being acknowledged).
     *
     * @see Alarm#isClosed()
     */
    @NotNull
    public abstract AlarmFilterFactory byClosed();


    /**
     * Restricts the selection of alarms based on whether they are configured as
     * critical.
     * <p>Alarms that are configured as being critical may receive additional
     * visibility and attention. Criticality is a configured state. The
     * state of the underlying value does not matter.</p>
     *
     * @see Alarm#isConfiguredAsCritical()
     */
    @NotNull
    public abstract AlarmFilterFactory isCritical(boolean isCritical);

    /**
     * Cleates a new immutable alarm filter using the current settings of this
     * factory. After calling this method, the factory may be modified and more filters
     * created.
     */
    @NotNull
    public abstract AlarmFilter create();

    /**
     * Applies the criteria of the supplied alarm filter record to this factory.
     */
    @NotNull
    public abstract AlarmFilterFactory fromAlarmFilterRecord(@NotNull AlarmManager alarmManager, @NotNull AlarmFilterRecord alarmFilterRecord)
            throws UnresolvableException, InvalidRecordException;
}
