package com.callazo.green.addonsupport.access.schedule.template.impl;

import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.schedule.SchedulePeriod;
import com.callazo.green.addonsupport.access.schedule.SchedulePriority;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandler;
import com.callazo.green.addonsupport.access.schedule.ScheduleTemplateHandlerResult;
import com.callazo.green.addonsupport.access.schedule.impl.CommitHandler;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleCategoryImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleImpl;
import com.callazo.green.addonsupport.access.schedule.impl.SchedulePeriodImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleValueImpl;
import com.callazo.green.addonsupport.access.schedule.impl.ScheduleViewPeriodImpl;
import com.callazo.green.addonsupport.access.schedule.period.PeriodStart;
import com.callazo.green.addonsupport.access.schedule.period.impl.PeriodFactoryImpl;
import com.callazo.green.addonsupport.access.value.WritePrivilegeException;
import com.callazo.green.addonsupport.bacnet.data.datetime.SimpleTime;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.DateUtil;
import com.callazo.green.addonsupport.bacnet.impl.data.datetime.SimpleTimeImpl;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreScheduleNode;
import com.callazo.green.core.sched.DailyScheduleEntry;
import com.callazo.green.core.sched.ScheduleGroupBase;
import com.callazo.green.core.sched.Transition;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Schedule template backed by a stored schedule node; subclasses decide which days the node
 * applies to through updateToNextDay.
 */
public abstract class CoreNodeStrategy<T> extends TemplateStrategyAbstractBase<T> {

    @NotNull
    private CoreScheduleNode node;
    private final DailyScheduleEntryFactory dailyScheduleEntryFactory;

    public CoreNodeStrategy(@NotNull Context context, ScheduleImpl<T> schedule, CoreScheduleNode node) {
        this(context, schedule, node, new DailyScheduleEntryFactoryImpl());
    }

    public CoreNodeStrategy(@NotNull Context context, ScheduleImpl<T> schedule, @NotNull CoreScheduleNode node, DailyScheduleEntryFactory dailyScheduleEntryFactory) {
        super(context, schedule);
        this.node = node;
        this.dailyScheduleEntryFactory = dailyScheduleEntryFactory;
    }

    public CoreScheduleNode getNode() {
        // The node is re-resolved through the context on every access, so callers always get the
        // instance valid for the current read access rather than the one captured at construction.
        node = context.ensureReadAndConvert(node);
        return node;
    }

    /**
     * Converts the node for write access and then checks privileges at the schedule's location;
     * both getNodeForWrite callers and setPrecedence rely on this throwing before any change is
     * made.
     */
    public CoreScheduleNode getNodeForWrite() throws WritePrivilegeException {
        node = context.ensureWriteAndConvert(node);
        
        checkWritePrivileges(findScheduleLocation(node));

        return node;
    }

    private void checkWritePrivileges(CoreNode locationNode) throws WritePrivilegeException {
        // Nodes of type 31 are checked with the group rule; every other location type needs
        // function privilege 202.
        if (locationNode.getNodeType() == 31) {
            if (!ScheduleGroupBase.canModifyGroup(locationNode, null)) {
                throw new WritePrivilegeException("Insufficient privileges to maintain schedules at '"
                    + locationNode.getPath()
                    + "'");
            }
        }
        else {
            if (!locationNode.hasFuncPriv(202)) {
                throw new WritePrivilegeException("Insufficient privileges to maintain schedules at '"
                    + locationNode.getPath()
                    + "'");
            }
        }
    }

    @NotNull
    private DailyScheduleEntry getScheduleEntry() {
        // A fresh daily entry is built from the current transition nodes on each call, so it
        // reflects any writes made earlier in the same access.
        return dailyScheduleEntryFactory.createDailyScheduleEntry(getNode().getTransitionNodes());
    }

    /**
     * Obtains the description (typically the equipment name) of the <code>ScheduleTemplate</code>.
     *
     * @return the description
     */
    @Override
    @NotNull
    public String getDescription() {
        return getNode().getDisplayName();
    }

    /**
     * Obtains the description (typically the equipment name) of the <code>ScheduleTemplate</code>.
     *
     * @param locale the locale to be used for localizing the description
     *
     * @return the description
     */
    @Override
    @NotNull
    public String getDescription(@NotNull Locale locale) {
        return getNode().getDisplayName(locale);
    }

    /**
     * Sets the description (generally the name of the physical object being controlled by the schedule) of the schedule.
     *
     * @param desc the new description to be used
     * @throws com.callazo.green.addonsupport.access.value.WritePrivilegeException
     *          if the privileges to maintain schedules at the schedule's location are insufficient
     */
    @Override
    public void setDescription(String desc) throws WritePrivilegeException {
        getNodeForWrite().setDisplayName(desc);
    }

    /**
     * Obtains the "where" location of the schedule, which is the grandparent of the schedule node.
     *
     * @return the location where the schedule template is defined.
     */
    @SuppressWarnings({"ClassReferencesSubclass"})
    public CoreNode getLocationNode() {
        return findScheduleLocation(getNode());
    }

    @SuppressWarnings({"ClassReferencesSubclass"})
    protected CoreNode findScheduleLocation(CoreScheduleNode schedNode) {
        // The location is the grandparent of the schedule node; this assumes both parents exist.
        return schedNode.getParent().getParent();
    }

    @Override
    public void addPeriod(@NotNull SchedulePeriod<T> newPeriod) throws WritePrivilegeException {
        CoreScheduleNode schedNode = getNodeForWrite();
        // The new period is merged into the periods read from the node, and then the whole list is
        // rewritten, not just the one period.
        SortedSet<SchedulePeriod<T>> periods = insertNewPeriod(getPeriods(), (SchedulePeriodImpl<T>)newPeriod);

        try {
            savePeriodsToDatabase(schedNode, periods);
        } catch (CoreDatabaseException e) {
            throw new CoreIntegrityException("Error adding period to schedule", e);
        }
        // The change is registered only after the save succeeds; a database error is rethrown as
        // CoreIntegrityException before registration.
        CommitHandler.registerScheduleChange(context, findScheduleLocation(schedNode), getCategory().getReferenceName());
    }

    /**
     * Removes all periods from the schedule template.
     *
     * @throws com.callazo.green.addonsupport.access.value.WritePrivilegeException
     *          if the privileges to maintain schedules at the schedule's location are insufficient
     */
    @Override
    public void clearPeriods() throws WritePrivilegeException {
        CoreScheduleNode schedNode = getNodeForWrite();

        try {
            clearTransitions(schedNode);
        } catch (CoreDatabaseException e) {
            throw new CoreIntegrityException("Error clearing periods from schedule", e);
        }
        CommitHandler.registerScheduleChange(context, findScheduleLocation(schedNode), getCategory().getReferenceName());
    }

    protected void clearTransitions(CoreScheduleNode schedNode) throws CoreDatabaseException {
        schedNode.clearTransitionNodes();
    }

    /**
     * Removes the given period from the schedule.
     *
     * @param period the <code>SchedulePeriod</code> to be removed
     *
     * @throws com.callazo.green.addonsupport.access.value.WritePrivilegeException
     *          if the privileges to maintain schedules at the schedule's location are insufficient
     */
    @Override
    public void removePeriod(@NotNull SchedulePeriod<T> period) throws WritePrivilegeException {

        CoreScheduleNode schedNode = getNodeForWrite();

        SortedSet<SchedulePeriod<T>> periods = removePeriod(getPeriods(), period);

        try {
            savePeriodsToDatabase(schedNode, periods);
        } catch (CoreDatabaseException e) {
            // This message reads the same as the one in addPeriod even though this is a removal.
            throw new CoreIntegrityException("Error adding period to schedule", e);
        }
        CommitHandler.registerScheduleChange(context, findScheduleLocation(schedNode), getCategory().getReferenceName());
    }

    public void setPeriodsToDefault() throws WritePrivilegeException {
        throw new UnsupportedOperationException("This should not happen");
    }

    protected void savePeriodsToDatabase(@NotNull CoreScheduleNode schedNode, @NotNull SortedSet<SchedulePeriod<T>> periods) throws CoreDatabaseException {

        // Rewrites the whole day: all transitions are cleared, then rebuilt from periods in their
        // sorted order.
        schedNode.clearTransitionNodes();
        // lastEnd starts at midnight; a gap before a period's start gets a null-valued transition
        // at the previous end. For example, periods 08:00-12:00 and 13:00-17:00 give null@00:00,
        // A@08:00, null@12:00, B@13:00, null@17:00.
        SimpleTime lastEnd = new SimpleTimeImpl(0,0,0,0);
        for (SchedulePeriod<T> period : periods) {
            if( !lastEnd.equals( period.getStartTime() ) ){
                schedNode.insertTransitionNode(null, DateUtil.toCJTimeContent(lastEnd));
            }
            CoreNode valueNode = ((ScheduleValueImpl<T>)period.getValue()).getNode();
            CJTimeContent time = DateUtil.toCJTimeContent(period.getStartTime());
            schedNode.insertTransitionNode(valueNode, time);
            lastEnd = period.getEndTime();
        }
        // A closing null transition is written only when the last period does not end at midnight,
        // since an end of 00:00 means the period runs to the end of the day.
        if( lastEnd.getHour() != 0 || lastEnd.getMinute() != 0 ){
            schedNode.insertTransitionNode(null, DateUtil.toCJTimeContent(lastEnd));
        }
    }

    /**
     * Returns all the periods for this schedule template.
     *
     * @return the periods for the template
     */
    @Override
    @NotNull
    public SortedSet<SchedulePeriod<T>> getPeriods() {
        return (new PeriodUtil<T>(getCategory())).getPeriods(getScheduleEntry());
    }

    @Override
    @NotNull
    public PeriodStart<T> makePeriod() {
        return new PeriodFactoryImpl<T>(getCategory());
    }

    /**
     * Returns the category of the schedule template
     *
     * @return the category
     */
    @Override
    @NotNull
    public ScheduleCategoryImpl<T> getCategory() {
        assert schedule != null;
        return (ScheduleCategoryImpl<T>)schedule.getCategory();
    }

    /**
     * Returns the priority of the schedule template
     *
     * @return the priority
     */
    @Override
    @NotNull
    public SchedulePriority<T> getPriority() {
        int priorityIndex = getNode().getIntAttribute(CoreNode.PRIORITY);
        return getCategory().getPriorityByIndex( priorityIndex );
    }

    public CoreNode getScheduleValueAt(CJDateContent date, CJTimeContent time) {
        if (!getNode().appliesToDate(date.toCalendar())) {
            return null;
        }
        Transition t = getScheduleEntry().getTransitionForTime(time);
        return t == null ? null : t.getValue();
    }

    public CoreNode getNextTransition(Calendar from, boolean forward) {
        // The calendar is moved to the start of the search day, and testTime becomes the minute
        // offset that excludes the current instant.
        int testTime = getTestTimeAndResetToMidnight(from, forward);
        TimeZone timeZone = from.getTimeZone();
        CoreScheduleNode schedNode = getNode();
        if( schedNode.appliesToDate(from)){
            Transition transition = getNextTransitionAtOrAfter(testTime, forward);
            if( transition != null ) {
                // The daylight state is captured at midnight, before processTransition adds
                // minutes, so the adjuster can detect a daylight-saving change crossed within the
                // day.
                boolean midnightInDaylightTime = timeZone.inDaylightTime(from.getTime());
                CoreNode result = processTransition(from, transition, forward);
                DaylightSavingTimeAdjuster  dstAdjuster = new DaylightSavingTimeAdjuster(from, forward, testTime, timeZone, midnightInDaylightTime).invoke();
                if( dstAdjuster.hasNewAdjustedResult() ){
                    return dstAdjuster.getAdjustedResult();
                }
                return result;
            }
        }
        // Past the view window, or when there is no further matching day, the calendar is pinned
        // to endOfTime or startOfTime and null is returned.
        if( !updateToNextDayRejectOutOfRange(from, forward)){
            from.setTimeInMillis(forward ? ScheduleViewPeriodImpl.endOfTime.getTimeInMillis() : ScheduleViewPeriodImpl.startOfTime.getTimeInMillis());
            return null;
        }
        // On a new day the whole day is searched: from minute 0 going forward, or from minute 1440
        // going backward.
        Transition transition = getNextTransitionAtOrAfter(forward? 0 : 1440, forward);
        if(transition == null){
            from.setTimeInMillis(forward ? ScheduleViewPeriodImpl.endOfTime.getTimeInMillis() : ScheduleViewPeriodImpl.startOfTime.getTimeInMillis());
            return null;
        }
        boolean midnightInDaylightTime = timeZone.inDaylightTime(from.getTime());
        CoreNode result = processTransition(from, transition, forward);
        // The adjuster receives the 0 or 1440 used for this day's search.
        DaylightSavingTimeAdjuster  dstAdjuster = new DaylightSavingTimeAdjuster(from, forward, forward ? 0 : 1440, timeZone, midnightInDaylightTime).invoke();
        if( dstAdjuster.hasNewAdjustedResult() ){
            return dstAdjuster.getAdjustedResult();
        }
        return result;
    }

    private int getTestTimeAndResetToMidnight(Calendar from, boolean forward) {
        // Returns the minute offset with 1 added or subtracted. For example, 10:30 forward gives
        // 631, and midnight backward moves back one day and gives 1439.
        int minutesFromMidnight = getMinutes(from.getTime());
        if (minutesFromMidnight != 0) {
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
        }
        else if(!forward){
            from.add(Calendar.DAY_OF_YEAR, -1); // Advance to previous day
            minutesFromMidnight = 24*60;
        }
        return minutesFromMidnight + (forward ? 1 : -1); // don't match since potential existing match occurs at current location
    }

    private boolean updateToNextDayRejectOutOfRange(Calendar from, boolean forward){
        boolean hasNext = updateToNextDay(from, forward);
        return hasNext && from.getTimeInMillis() >= ScheduleViewPeriodImpl.startOfTime.getTimeInMillis() && from.getTimeInMillis() <= ScheduleViewPeriodImpl.endOfTime.getTimeInMillis() ;
    }

    protected abstract boolean updateToNextDay(Calendar from, boolean forward);

    @Nullable
    CoreNode processTransition(@NotNull Calendar from, @NotNull Transition transition, boolean forward) {
        // Transition times are minutes from midnight. Going forward, the value in effect before
        // the transition is returned; going backward, the value after it.
        from.add(Calendar.MINUTE, transition.getTime());
        return forward ? transition.getPrevValue() : transition.getValue();
    }

    @Nullable
    private Transition getNextTransitionAtOrAfter(int testTime, boolean forward) {
        List<Transition> transitions = getScheduleEntry().getTransitions();
        if (!transitions.isEmpty()) {
            if (forward) {
                // At the start of the day, a first transition that is later than 00:00 and has a
                // value before it is reported as a synthetic change at minute 0.
                if (testTime == 0) {
                    Transition firstTransition = transitions.get(0);
                    if (firstTransition.getPrevValue() != null && firstTransition.getTime() > 0) {
                        return new Transition(0, firstTransition.getPrevValue(), null);
                    }
                }
                for (Transition transition : transitions) {
                    // Values are compared by reference, and transitions that do not change the
                    // value are skipped.
                    if (transition.getPrevValue() != transition.getValue() && transition.getTime() >= testTime) {
                        return transition;
                    }
                }
                Transition lastTransition = transitions.get(transitions.size() - 1);
                // A last value still in effect at the end of the day is reported as a synthetic
                // transition at minute 1440.
                if( lastTransition.getValue() != null && lastTransition.getTime() < 24 * 60){
                    return new Transition(24 * 60, null, lastTransition.getValue() );
                }
            }
            else{
                // search backward from the end of the day
                if (testTime == 24 * 60) {
                    Transition lastTransition = transitions.get(transitions.size() - 1);
                    if( lastTransition.getValue() != null && lastTransition.getTime() < 24 * 60){
                        return new Transition(24 * 60, null, lastTransition.getValue() );
                    }
                }
                for(ListIterator<Transition> iterator = transitions.listIterator(transitions.size()); iterator.hasPrevious(); ){
                    Transition transition = iterator.previous();
                    if( transition.getPrevValue() != transition.getValue() && transition.getTime() <= testTime){
                        return transition;
                    }
                }
                Transition firstTransition = transitions.get(0);
                if (firstTransition.getPrevValue() != null && firstTransition.getTime() > 0) {
                    return new Transition(0, firstTransition.getPrevValue(), null);
                }
            }
        }
        return null;
    }

    public void dispatch(@NotNull ScheduleTemplateHandler handler, Object... args) throws AbstractMethodError {
        throw new InternalError("This method should not be reached.");
    }

    public <V> V dispatch(@NotNull ScheduleTemplateHandlerResult<V> handler, Object... args) throws AbstractMethodError {
        throw new InternalError("This method should not be reached.");
    }

    /**
     * Changes the precedence of the schedule at this location relative to all other schedules in the category.
     * <p/>
     * The schedule is <i>not</i> automatically committed. The caller must explicitly call commit on the transaction.
     *
     * @param highest if true set precedence higher than all other schedules in the category, otherwise lower.
     *
     * @throws WritePrivilegeException if the privileges to maintain schedules at the schedule's location are
     *                                 insufficient
     */
    public void setPrecedence(boolean highest) throws WritePrivilegeException {
        // The current schedule is moved to the end of the sibling list for highest precedence, or
        // to the front for lowest. The list order is then written back as sort values.
        CoreNode curSched = getCoreNodeForWrite();
        List<CoreNode> schedules = getSortedSchedules(curSched);
        schedules.remove(curSched);
        if( highest ){
            schedules.add(curSched);
        }
        else{
            schedules.add(0, curSched);
        }
        resort(schedules);
    }

    /**
     * Changes the precedence of this schedule to be higher or lower than the specified schedule within the category.
     * <p/>
     * The schedule is <i>not</i> automatically committed. The caller must explicitly call commit on the transaction.
     *
     * @param schedule the schedule to compare relative priority to
     * @param higher   if true set  higher than the specified schedule, otherwise lower.
     *
     * @throws WritePrivilegeException  if the privileges to maintain schedules at the schedule's location are
     *                                  insufficient
     * @throws IllegalArgumentException if the other schedule is not defined at the same location or if the
     *                                  other schedule is the same as this schedule
     */
    public void setPrecedenceFrom( @NotNull CoreNodeStrategy schedule, boolean higher) throws IllegalArgumentException, WritePrivilegeException {
        // Locations are compared by database id; only schedules at the same location can be
        // ordered against each other.
        if( getLocationNode().getDbid() != schedule.getLocationNode().getDbid()){
            throw new IllegalArgumentException("The schedules are not defined at the same location");
        }

        CoreNode curSched = getCoreNodeForWrite();
        CoreNode otherSched = schedule.getCoreNodeForWrite();
        if( curSched.getDbid() == otherSched.getDbid()){
            throw new IllegalArgumentException("Cannot set the precedence of a schedule relative to itself");
        }

        List<CoreNode> schedules = getSortedSchedules(curSched);
        schedules.remove(curSched);
        // otherSched is expected to be a sibling; a -1 index would throw IndexOutOfBoundsException
        // when assertions are off.
        int index = schedules.indexOf(otherSched);
        assert index != -1;
        // Adding 1 places the current schedule after the other schedule, because later in the list
        // means higher precedence.
        int newIndex = index + (higher ? 1 : 0);
        schedules.add(newIndex, curSched);

        resort(schedules);
    }

    /**
     * Returns the node used by setPrecedence and setPrecedenceFrom for writing.
     * @return the node associated with this schedule for writing
     */
    protected CoreNode getCoreNodeForWrite() throws WritePrivilegeException {
        return getNodeForWrite();
    }

    /**
     * Returns the schedules that share the parent of the given schedule, sorted.
     * @param schedNode the schedule whose siblings make up the schedule list
     * @return a sorted list of schedules
     */
    protected List<CoreNode> getSortedSchedules(CoreNode schedNode) {
        List<CoreNode> children = schedNode.getParent().getChildren();
        // The list comes from getChildren and is sorted in place; callers then change it and pass
        // it to resort.
        Collections.sort(children);
        return children;
    }

    private static void resort(List<CoreNode> schedules) {
        // This is messy but I can't find a well defined way to resort the list without interrupting the sort.
        // Even the reverse method only reverses, and doesn't change the sort itself. Since we may be moving in either
        // direction and we need to avoid any unintentional behavior, we will play games making sure we take each approach.

        resetSort(schedules);

        // The sort values are written from the list order first, so the sort agrees with the list,
        // and written again afterwards so they are numbered 0..n-1 in the final order.
        Collections.sort(schedules);

        resetSort(schedules);
    }

    private static void resetSort(List<CoreNode> schedules) {
        int newSort = 0;
        for(CoreNode schedule : schedules){
            schedule.setSort(newSort++);
        }
    }

    public static interface DailyScheduleEntryFactory {
        DailyScheduleEntry createDailyScheduleEntry(List transitionNodes);
    }

    private static class DailyScheduleEntryFactoryImpl implements DailyScheduleEntryFactory {
        @Override
        public DailyScheduleEntry createDailyScheduleEntry(List transitionNodes) {
            return new DailyScheduleEntry(transitionNodes);
        }
    }

    /**
     * Corrects the found time when midnight and the result fall on different sides of a
     * daylight-saving change.
     */
    private class DaylightSavingTimeAdjuster {
        private boolean myResult;
        private Calendar from;
        private boolean forward;
        private int testTime;
        private TimeZone timeZone;
        private boolean midnightInDaylightTime;
        private CoreNode coreNode;

        public DaylightSavingTimeAdjuster(Calendar from, boolean forward, int testTime, TimeZone timeZone, boolean midnightInDaylightTime) {
            this.from = from;
            this.forward = forward;
            this.testTime = testTime;
            this.timeZone = timeZone;
            this.midnightInDaylightTime = midnightInDaylightTime;
        }

        boolean hasNewAdjustedResult() {
            return myResult;
        }

        public CoreNode getAdjustedResult() {
            return coreNode;
        }

        public DaylightSavingTimeAdjuster invoke() {
            // Daylight savings adjustment is in milliseconds

            // If this calculation performed midnight in terms of daylight savings spring forward back time, adjust for possible time jump

            if (timeZone.inDaylightTime(from.getTime()) != midnightInDaylightTime) {
                // The shift is DST savings in milliseconds, positive when midnight was in daylight
                // time and negative otherwise.
                int dstAdjust = midnightInDaylightTime
                ? timeZone.getDSTSavings()
                : -timeZone.getDSTSavings();
                from.add(Calendar.MILLISECOND, dstAdjust);
                // If the shift brings the time back to midnight's daylight state, the search is
                // repeated from midnight with testTime moved by the savings in minutes, for
                // example 60 minutes.
                if (timeZone.inDaylightTime(from.getTime()) == midnightInDaylightTime) {
                    // If in the interim we lost a day (failed at midnight), process do it all over again. This
                    // doing it twice looks clumsy, but it is correct.

                    getTestTimeAndResetToMidnight(from, forward);// Reset to midnight

                    testTime += (TimeUnit.MILLISECONDS.toMinutes(timeZone.getDSTSavings()))
                     * (forward ? 1 : -1);
                    Transition transition = getNextTransitionAtOrAfter(testTime, forward);
                    if (transition != null) {
                        coreNode = processTransition(from, transition, forward);
                        if (forward) {
                            from.add(Calendar.MILLISECOND, dstAdjust); // Adjust for forward slip
                        }
                        myResult = true;
                        return this;
                    }
                }
            }
            // Reached when no adjustment applies, so the caller keeps its own result.
            myResult = false;
            return this;
        }
    }
}
