package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.Location;

import java.util.Date;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The filter that is used to filter the alarms returned by the Alarm Manager.
 * To create an alarm filter, use the {@link AlarmFilterFactory AlarmFilter.Factory}.
 *
 */
@SuppressWarnings("unused")
public interface AlarmFilter
{
    /**
     * Gets the location must the selected alarms reside at or above. Alarms that do not
     * reside at or above this location will not be selected by this filter. This
     * method may return {@code null} meaning all alarms will be selected unless it
     * is filtered out by other criteria. If this method does not return {@code null}
     * it should either reference an actual "model" or "system" location:
     * The value returned by this method may be non-null but reference a block, field/property
     * or a combinator. If so, these alarms will match non alarms.
     */
    @Nullable Location getLocation();

    /**
     * Gets a value indicating of the alarms must reside at of below the specified location.
     * Alarms that do not reside at or below the specified location will not be
     * selected by this filter. This method can only return {@code true} when
     * {@link #getLocation()} does not return {@code null}.
     *
     * @see #getLocation()
     */
    boolean getAtLocationOnly();

    /**
     * Gets the set of categories to include.  This collection is computed
     * based on the filter's categories operation
     * ({@link AlarmFilterFactory#include(AlarmCategory...)} or
     * {@link AlarmFilterFactory#exclude(AlarmCategory...)}).
     * This method return only alarms that have the matching categories.
     *
     * @return the set of categories to select alarms from.
     */
    @NotNull Set<AlarmCategory> getIncludedCategories();

    /**
     * Gets the set of categories to exclude.  This collection is computed
     * based on the filter's categories operation
     * ({@link AlarmFilterFactory#exclude(AlarmCategory...)}).
     * This method return only alarms that not have the matching category or categories.
     */
    @NotNull Set<AlarmCategory> getExcludedCategories();

    /**
     * Gets the minimum date in the range. Alarms at or after this value are selected.
     * Note that the {@link Alarm#getGenerationTime()} time is used to select the alarms.
     * This may return {@code null} indicating that there is no minimum time. In this
     * case, the minimum date of all alarms will be used.
     */
    @Nullable Date getFromDate();

    /**
     * Gets the maximum date in the range. Alarms at or before this value are selected.
     * Note that the {@link Alarm#getGenerationTime()} time is used to select the alarms.
     * This may return {@code null} indicating that there is no maximum time. In this
     * case, the maximum date of all alarms will be used.
     */ @Nullable
    Date getToDate();

    /**
     * Gets the minimum alarm in the range. Alarms at or after this value are selected.
     * Note that the {@link Alarm#getGenerationTime()} time is used to select the alarms.
     * This may return {@code null} indicating that there is no minimum time. In this
     * case, the minimum date of all alarms will be used.
     */
    @Nullable
    Alarm getFromAlarm();

    /**
     * Gets the maximum alarm in the range. Alarms at or before this value are selected.
     * Note that the {@link Alarm#getGenerationTime()} time is used to select the alarms.
     * This may return {@code null} indicating that there is no maximum time. In this
     * case, the maximum date of all alarms will be used.
     */
    @Nullable
    Alarm getToAlarm();

    /**
     * Gets the clusively of the "from" range.  In the "from",
     * an inclusive clusively start from at the value of the time of the alarm.
     * An exclusive clusively starts from a nonzero value higher than the time
     * value of the alarm.
     */
    @NotNull AlarmFilterFactory.Clusive getFromClusivity();

    /**
     * Gets the clusively of the "to" range.  In the "to", an inclusive clusively
     * starts from at the value of the time of the alarm. An exclusive clusively
     * starts from a nonzero value higher than the time value of the alarm.
     */
    @NotNull AlarmFilterFactory.Clusive getToClusivity();

    /**
     * Gets the point in time the alarm must be active during. An alarm is active
     * if the "to" time is greater than the supplied point in time. When this is used,
     * the other time values are tested against
     * the alarms {@link Alarm#getGenerationTime()} timestamp. If this method returns
     * a non-{@code null} result, other date values should be {@code null} and some methods
     * could throw exceptions.
     */
    @Nullable Date getActiveAt();

    /**
     * Indicates if the meaning of {@link #getActiveAt()} is inverted, selecting alarms
     * that are not active at that point in time.
     */
    boolean getActiveAtReversed();

    /**
     * Gets the earliest receipt date to include alarms from. See {@link #getFromReceiptClusivity()}
     * for whether the fromReceiptDate is inclusive or exclusive.
     */
    @Nullable Date getFromReceiptDate();

    /**
     * Gets the latest receipt date to include alarms from. See {@link #getToReceiptClusivity()}
     * for whether the toReceiptDate is inclusive or exclusive.
     */
    @Nullable Date getToReceiptDate();

    /**
     * Gets the receipts clusivity for the from date.  In the from receipts, an
     * inclusive clusively starts from at the value of the receipt time of the alarm.
     * An exclusive clusively starts from a nonzero value higher than the time value
     * of the receipt time of the alarm.
     */
    @NotNull AlarmFilterFactory.Clusive getFromReceiptClusivity();

    /**
     * Gets the receipts clusivity for the to date.  In the to receipts, an
     * inclusive clusively starts from at the value of the receipt time of the alarm.
     * An exclusive clusively starts from a nonzero value higher than the time value
     * of the receipt time of the alarm.
     */
    @NotNull AlarmFilterFactory.Clusive getToReceiptClusivity();

    /**
     * Gets the set of transition "from" states to select alarms based on their transition
     * "from" state. To match this selector, the alarm's {@link Alarm#getTransitionFromState()}
     * must be contained in this set. If this set is empty, this filter is ignored.
     */
    @NotNull Set<AlarmTransitionState> getFromTransitionStates();

    /**
     * Gets the set of transition "to" states to select alarms based on their transition
     * "to" state. To match this selector, the alarm's {@link Alarm#getTransitionToState()}
     * must be contained in this set. If this set is empty, this filter is ignored.
     */
    @NotNull Set<AlarmTransitionState> getToTransitionStates();

    /**
     * Indicates if alarms that require acknowledgement and have not be acknowledged
     * will be returned.
     */
    boolean getAcknowledgePending();

    /**
     * Indicates if alarms that have not been returned to normal will be
     * returned.
     */
    boolean getReturnToNormalPending();

    /**
     * Indicates if closed alarms will be returned. A closed alarm has returned
     * to normal (unless configured to not return to normal) and has been
     * acknowledged (unless configured to not be acknowledged).
     */
    boolean getClosed();

    /**
     * Indicates if alarms must be configured as critical or not-critical. If
     * true, all alarms matched by this filter must be configured
     * as critical. If false, all alarms must not be configured as critical.
     * If {@code null}, criticality is not used to select alarms.
     */
    @Nullable Boolean getIsCritical();
}
