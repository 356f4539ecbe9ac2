/*
 * Builds an alarm filter by collecting criteria in mutable fields through chained setters that
 * each return this. create() then passes every field to the AlarmFilterImpl constructor. The range
 * setters override one another: a date bound and an alarm bound on the same side clear each other,
 * activeAt clears all four bounds, and any from/to call clears activeAt. copy() loads the state of
 * an existing filter so it can be changed further. fromAlarmFilterRecord turns a stored record
 * into calls on the same setters, in an order that lets page ids and activeAt replace plainer
 * bounds.
 */
package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.access.ActionExecutionException;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.ReadAction;
import com.callazo.green.addonsupport.access.SystemException;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.util.LocationHelper;
import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmCategory;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilter;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilterFactory;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilterRecord;
import com.callazo.green.addonsupport.alarmmanager.AlarmManager;
import com.callazo.green.addonsupport.alarmmanager.AlarmTransitionState;
import com.callazo.green.addonsupport.alarmmanager.InvalidRecordException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AlarmFilterFactoryImpl extends AlarmFilterFactory {
    /**
     * A null location means at() was never called or a copied filter had none. atLocationOnly can
     * only be switched on, never back off.
     */
    private Location location = null;
    private boolean atLocationOnly = false;
    /**
     * These category sets and the transition-state sets below only grow through include, exclude
     * and the transition-state setters. Nothing removes entries, so repeated calls and record
     * loads add to what is already there.
     */
    private Set<AlarmCategory> includeCategories = new HashSet<>();
    private Set<AlarmCategory> excludeCategories = new HashSet<>();
    private Date fromDate = null;
    private Clusive fromClusivity = Clusive.Inclusive;
    private Date toDate = null;
    private Clusive toClusivity = Clusive.Inclusive;
    private Date activeAt = null;
    private boolean activeAtReversed = false;
    private Date fromReceiptDate = null;
    private Clusive fromReceiptClusivity = Clusive.Inclusive;
    private Date toReceiptDate = null;
    private Clusive toReceiptClusivity = Clusive.Inclusive;
    private AlarmImpl fromAlarm = null;
    private AlarmImpl toAlarm = null;
    private boolean reverseOrder = false;
    private EnumSet<AlarmTransitionState> fromTransitionStates = EnumSet.noneOf(AlarmTransitionState.class);
    private EnumSet<AlarmTransitionState> toTransitionStates = EnumSet.noneOf(AlarmTransitionState.class);
    private boolean byAcknowledgePending = false;
    private boolean byReturnToNormalPending = false;
    private boolean byClosed = false;
    /**
     * Boxed so null can mark the criterion as unset. It is passed to the filter unchanged.
     */
    private Boolean isCritical = null;
    /**
     * Zero is the initial value. Only continueFrom and copy change it, and fromAlarmFilterRecord
     * does not touch it.
     */
    private long continueFromID = 0;
    private LocationUtility locationUtility = new LocationUtility();

    @NotNull
    @Override
    public AlarmFilterFactory copy(@NotNull AlarmFilter alarmFilter) {
        // Any AlarmFilter that is not an AlarmFilterImpl fails this cast with a
        // ClassCastException. The locationUtility field is not taken from the source filter.
        AlarmFilterImpl fromFilter = (AlarmFilterImpl)alarmFilter;
        this.location = fromFilter.getLocation();
        this.atLocationOnly = fromFilter.getAtLocationOnly();
        // The categories are copied into fresh sets, so later include or exclude calls on this
        // factory do not add to the collections the source filter returned.
        this.includeCategories = new HashSet<>(fromFilter.getIncludedCategories());
        this.excludeCategories = new HashSet<>(fromFilter.getExcludedCategories());
        this.fromDate = fromFilter.getFromDate();
        this.fromClusivity = fromFilter.getFromClusivity();
        this.toDate = fromFilter.getToDate();
        this.toClusivity = fromFilter.getToClusivity();
        this.activeAt = fromFilter.getActiveAt();
        this.activeAtReversed = fromFilter.getActiveAtReversed();
        this.fromAlarm = (AlarmImpl)fromFilter.getFromAlarm();
        this.toAlarm = (AlarmImpl)fromFilter.getToAlarm();
        this.fromReceiptDate = fromFilter.getFromReceiptDate();
        this.fromReceiptClusivity = fromFilter.getFromReceiptClusivity();
        this.toReceiptDate = fromFilter.getToReceiptDate();
        this.toReceiptClusivity = fromFilter.getToReceiptClusivity();
        this.reverseOrder = ((AlarmFilterImpl) alarmFilter).getReverseOrder();
        // The transition states are copied as well, so the sets added to by fromTransitionState
        // and toTransitionState are this factory's own.
        this.fromTransitionStates = copyEnumSet(fromFilter.getFromTransitionStates());
        this.toTransitionStates = copyEnumSet(fromFilter.getToTransitionStates());
        this.byAcknowledgePending = fromFilter.getAcknowledgePending();
        this.byReturnToNormalPending = fromFilter.getReturnToNormalPending();
        this.byClosed = fromFilter.getClosed();
        this.isCritical = fromFilter.getIsCritical();
        this.continueFromID = fromFilter.getContinueFromID();
        return this;
    }

    /**
     * Reports whether either receipt bound is set on this factory. The static overload further
     * down asks the same question of a record instead.
     */
    boolean isUsingReceiptDate() {
        return fromReceiptDate != null || toReceiptDate != null;
    }

    /**
     * EnumSet.copyOf(Collection) throws IllegalArgumentException on an empty collection that is
     * not itself an EnumSet. The empty case therefore builds a fresh empty set instead.
     */
    private EnumSet<AlarmTransitionState> copyEnumSet(Set<AlarmTransitionState> set) {
        return set.isEmpty() ? EnumSet.noneOf(AlarmTransitionState.class) : EnumSet.copyOf(set);
    }

    @NotNull
    public AlarmFilterFactoryImpl continueFrom(long alarmID) {
        continueFromID = alarmID;
        return this;
    }

    @NotNull
    @Override
    public AlarmFilterFactory from(@NotNull Date fromDate, Clusive inclusiveOrExclusive) {
        // The Date is cloned because java.util.Date is mutable. Without the clone, a caller
        // changing its own Date later would silently move this bound.
        this.fromDate = (Date)fromDate.clone();
        fromClusivity = inclusiveOrExclusive;
        // A from-date replaces any from-alarm, and it also cancels activeAt. The to side keeps
        // whatever it had.
        fromAlarm = null;
        activeAt = null;
        return this;
    }

    @NotNull
    public AlarmFilterFactory to(@NotNull Date toDate, Clusive inclusiveOrExclusive) {
        this.toDate = (Date)toDate.clone();
        toClusivity = inclusiveOrExclusive;
        toAlarm = null;
        activeAt = null;
        return this;
    }

    @NotNull
    @Override
    public AlarmFilterFactory from(@NotNull Alarm alarm, Clusive inclusiveOrExclusive) {
        // The alarm is kept by reference, not cloned, and replaces any from-date. An Alarm that is
        // not an AlarmImpl fails the cast.
        fromAlarm = (AlarmImpl)alarm;
        fromClusivity = inclusiveOrExclusive;
        fromDate = null;
        activeAt = null;
        return this;
    }

    @NotNull
    @Override
    public AlarmFilterFactory to(@NotNull Alarm alarm, Clusive inclusiveOrExclusive) {
        toAlarm = (AlarmImpl)alarm;
        toClusivity = inclusiveOrExclusive;
        toDate = null;
        activeAt = null;
        return this;
    }

    @NotNull
    public AlarmFilterFactory activeAt(@NotNull Date activeAt) {
        // activeAt clears both date bounds and both alarm bounds, so only the last of activeAt and
        // a from/to call takes effect. The receipt bounds are not touched.
        this.activeAt = (Date)activeAt.clone();
        this.fromDate = null;
        this.toDate = null;
        this.fromAlarm = null;
        this.toAlarm = null;
        return this;
    }

    @NotNull
    public AlarmFilterFactory activeAtReversed() {
        this.activeAtReversed = true;
        return this;
    }

    @NotNull
    public AlarmFilterFactory fromReceipt(@NotNull Date fromReceiptDate, Clusive inclusiveOrExclusive) {
        // Receipt bounds are independent of the date, alarm and activeAt bounds, so setting them
        // clears nothing else.
        this.fromReceiptDate = (Date)fromReceiptDate.clone();
        this.fromReceiptClusivity = inclusiveOrExclusive;
        return this;
    }

    @NotNull
    public AlarmFilterFactory toReceipt(@NotNull Date toReceiptDate, Clusive inclusiveOrExclusive) {
        this.toReceiptDate = (Date)toReceiptDate.clone();
        this.toReceiptClusivity = inclusiveOrExclusive;
        return this;
    }

    @NotNull
    public AlarmFilterFactory reverseOrder(boolean reverseOrder) {
        this.reverseOrder = reverseOrder;
        return this;
    }

    @NotNull
    @Override
    public AlarmFilterFactory at(@NotNull Location location) throws IllegalArgumentException {
        // The location is stored only if the check passes. Otherwise the exception is thrown and
        // any earlier location is left as it was.
        if (locationUtility.isInTree(location, 3)) {
            this.location = location;
        } else {
            throw new IllegalArgumentException("Location " + location + " must be in geographic or network tree");
        }
        return this;
    }

    @NotNull
    public AlarmFilterFactory atLocationOnly() {
        this.atLocationOnly = true;
        return this;
    }

    @NotNull
    public AlarmFilterFactory include(@NotNull AlarmCategory... categories) {
        // Arrays.asList wraps the varargs array, and the collection overload adds it to the set.
        // Duplicates collapse in the HashSet.
        include(Arrays.asList(categories));
        return this;
    }

    @NotNull
    public AlarmFilterFactory include(@NotNull Collection<AlarmCategory> categories) {
        includeCategories.addAll(categories);
        return this;
    }

    @NotNull
    public AlarmFilterFactory exclude(@NotNull AlarmCategory... categories) {
        exclude(Arrays.asList(categories));
        return this;
    }

    @NotNull
    public AlarmFilterFactory exclude(@NotNull Collection<AlarmCategory> categories) {
        excludeCategories.addAll(categories);
        return this;
    }

    @NotNull
    public AlarmFilterFactory toTransitionState(@NotNull AlarmTransitionState ... states) {
        // Adds to the states already present rather than replacing them.
        toTransitionStates.addAll(Arrays.asList(states));
        return this;
    }

    @NotNull
    public AlarmFilterFactory fromTransitionState(@NotNull AlarmTransitionState ... states) {
        fromTransitionStates.addAll(Arrays.asList(states));
        return this;
    }

    @NotNull
    public AlarmFilterFactory byAcknowledgePending() {
        byAcknowledgePending = true;
        return this;
    }

    @NotNull
    public AlarmFilterFactory byReturnToNormalPending() {
        byReturnToNormalPending = true;
        return this;
    }

    @NotNull
    public AlarmFilterFactory byClosed() {
        byClosed = true;
        return this;
    }

    @NotNull
    public AlarmFilterFactory isCritical(boolean isCritical) {
        this.isCritical = isCritical;
        return this;
    }

    @NotNull
    @Override
    public AlarmFilter create() {
        // Every field is handed over in a single constructor call. This includes the factory's own
        // set instances, so the factory can still be changed after create().
        AlarmFilter alarmFilter = new AlarmFilterImpl(location, atLocationOnly, includeCategories, excludeCategories,
                fromDate, fromClusivity, toDate, toClusivity, activeAt, activeAtReversed, fromAlarm, toAlarm,
                fromReceiptDate, fromReceiptClusivity, toReceiptDate, toReceiptClusivity, reverseOrder, continueFromID,
                fromTransitionStates, toTransitionStates, byAcknowledgePending, byReturnToNormalPending, byClosed, isCritical);
        return alarmFilter;
    }

    @NotNull
    @Override
    public AlarmFilterFactory fromAlarmFilterRecord(@NotNull AlarmManager alarmManager, @NotNull AlarmFilterRecord rec)
            throws UnresolvableException, InvalidRecordException {
        // Resolving the location runs first, and an UnresolvableException from it stops the rest
        // of the record from being applied.
        if (rec.location != null) {
            setLocation((AlarmManagerImpl) alarmManager, rec);
        }

        // A false or null flag in the record leaves any earlier value of atLocationOnly as it was.
        if (rec.atLocationOnly != null && rec.atLocationOnly) atLocationOnly = true;

        // A record cannot page both forward and backward at once. Having both ids set is rejected
        // before any bound is changed.
        if (rec.previousPageId != null && rec.nextPageId != null) {
            throw new InvalidRecordException("Record is invalid");
        }

        if (rec.fromReceiptDate != null) {
            // A missing clusivity in the record defaults to Inclusive. The same default is used
            // for every bound below that the record leaves open.
            fromReceipt(toJavaUtilDate(rec.fromReceiptDate), rec.fromReceiptClusive == null ? Clusive.Inclusive : rec.fromReceiptClusive);
        }

        if (rec.toReceiptDate != null) {
            toReceipt(toJavaUtilDate(rec.toReceiptDate), rec.toReceiptClusive == null ? Clusive.Inclusive : rec.toReceiptClusive);
        }

        // Plain date bounds are applied before the page ids and alarms. A nextPageId or fromAlarm
        // handled later therefore clears the from-date set here, because from(Alarm) clears
        // fromDate.
        if (rec.fromDate != null) {
            from(toJavaUtilDate(rec.fromDate), rec.fromClusive == null ? Clusive.Inclusive : rec.fromClusive);
        }

        if (rec.toDate != null) {
            to(toJavaUtilDate(rec.toDate), rec.toClusive == null ? Clusive.Inclusive : rec.toClusive);
        }

        // With receipt dates in use, the page id is read as a date-time string and becomes an
        // exclusive receipt bound that overwrites the record's fromReceiptDate. Otherwise it is
        // looked up as an alarm. nextPageId takes priority, so a record's fromAlarm is ignored
        // when both are present.
        if (rec.nextPageId != null) {
            if (isUsingReceiptDate(rec)) {
                fromReceipt(toJavaUtilDate(rec.nextPageId), Clusive.Exclusive);
            } else {
                Alarm fromLookup = alarmManager.lookup(rec.nextPageId);
                from(fromLookup, Clusive.Exclusive);
            }
        } else if (rec.fromAlarm != null) {
            Alarm fromLookup = alarmManager.lookup(rec.fromAlarm);
            from(fromLookup, rec.fromClusive == null ? Clusive.Inclusive : rec.fromClusive);
        }

        // This mirrors the forward page: previousPageId becomes an exclusive upper bound, either
        // on receipt time or on the looked-up alarm, and toAlarm is used only when there is no
        // previous page.
        if (rec.previousPageId != null) {
            if (isUsingReceiptDate(rec)) {
                toReceipt(toJavaUtilDate(rec.previousPageId), Clusive.Exclusive);
            } else {
                Alarm toLookup = alarmManager.lookup(rec.previousPageId);
                to(toLookup, Clusive.Exclusive);
            }
        } else if (rec.toAlarm != null) {
            Alarm toLookup = alarmManager.lookup(rec.toAlarm);
            to(toLookup, rec.toClusive == null ? Clusive.Inclusive : rec.toClusive);
        }

        // Applied after all the from/to handling, so a record with activeAtDate loses every date
        // and alarm bound set above.
        if (rec.activeAtDate != null) {
            activeAt(toJavaUtilDate(rec.activeAtDate));
        }

        if (rec.activeAtReversed != null && rec.activeAtReversed) {
            activeAtReversed();
        }

        if (rec.fromStates != null) {
            fromTransitionState(rec.fromStates.toArray(new AlarmTransitionState[0]));
        }

        if (rec.toStates != null) {
            toTransitionState(rec.toStates.toArray(new AlarmTransitionState[0]));
        }

        if (rec.byAcknowledgePending != null && rec.byAcknowledgePending) {
            byAcknowledgePending();
        }

        if (rec.byReturnToNormalPending != null && rec.byReturnToNormalPending) {
            byReturnToNormalPending();
        }

        if (rec.byClosed != null && rec.byClosed) {
            byClosed();
        }

        if (rec.isCritical != null) {
            isCritical(rec.isCritical);
        }

        if (rec.includeCategories != null) {
            // getAvailable is given the category names. If the number of categories it returns
            // differs from the number of names in the record, the whole record is rejected rather
            // than filtered with fewer categories.
            AlarmCategory[] includeCategoriesArray = alarmManager.categories().getAvailable(rec.includeCategories.toArray(new String[0]));
            if (includeCategoriesArray.length != rec.includeCategories.size()) throw new InvalidRecordException("Invalid include categories.");
            include(includeCategoriesArray);
        }

        if (rec.excludeCategories != null) {
            AlarmCategory[] excludeCategoriesArray = alarmManager.categories().getAvailable(rec.excludeCategories.toArray(new String[0]));
            if (excludeCategoriesArray.length != rec.excludeCategories.size()) throw new InvalidRecordException("Invalid exclude categories.");
            exclude(excludeCategoriesArray);
        }

        return this;
    }

    private static boolean isUsingReceiptDate(@NotNull AlarmFilterRecord rec) {
        return rec.fromReceiptDate != null || rec.toReceiptDate != null;
    }

    /**
     * Resolves the record's location inside a read action on the system connection, then sets it
     * through at(). The at() call also checks that the location is in the geographic or network
     * tree.
     */
    private void setLocation(AlarmManagerImpl alarmManager, @NotNull AlarmFilterRecord rec) throws UnresolvableException {
        try {
            AlarmFilterFactory thisFactory = this;
            alarmManager.getSystemConnection().runReadAction((ReadAction) systemAccess -> {
                Location loc = new LocationHelper().getGeoOrNetLocation(rec.location, systemAccess);
                thisFactory.at(loc);
            });
        } catch (SystemException | ActionExecutionException e) {
            // A failure caused by an UnresolvableException is unwrapped and rethrown as is. Any
            // other SystemException or ActionExecutionException is wrapped in a new
            // UnresolvableException that keeps the original as its cause.
            if (e.getCause() instanceof UnresolvableException) {
                throw (UnresolvableException)e.getCause();
            } else {
                throw new UnresolvableException("Unexpected action execution exception", e);
            }
        }
    }

    /**
     * The LocalDateTime has no zone, so it is read in the JVM's default time zone. The same record
     * can therefore give different instants on machines set to different zones.
     */
    static Date toJavaUtilDate(LocalDateTime ldt) {
        return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Expects an ISO-8601 local date-time with no offset, as LocalDateTime.parse requires. Text
     * that does not parse becomes an InvalidRecordException that quotes the text but does not
     * chain the parse exception.
     */
    static Date toJavaUtilDate(String ldtString) throws InvalidRecordException {
        try {
            LocalDateTime ldt = LocalDateTime.parse(ldtString);
            // In a daylight-saving gap, atZone moves the time later by the length of the gap. In
            // an overlap it picks the earlier offset.
            return Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw new InvalidRecordException("Invalid date '" + ldtString + "'");
        }
    }

}
