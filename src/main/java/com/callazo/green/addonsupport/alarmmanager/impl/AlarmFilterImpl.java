package com.callazo.green.addonsupport.alarmmanager.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemTree;
import com.callazo.green.addonsupport.alarmmanager.Alarm;
import com.callazo.green.addonsupport.alarmmanager.AlarmCategory;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilter;
import com.callazo.green.addonsupport.alarmmanager.AlarmFilterFactory;
import com.callazo.green.addonsupport.alarmmanager.AlarmTransitionState;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.RefName;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeUtility;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.database.DatabaseException;
import com.callazo.green.core.database.EventSqlQueryHelper;
import com.callazo.green.core.event.CoreEventRecordUnmodifiable;
import com.callazo.green.directaccess.CoreNodeLocationInternal;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An alarm filter that generates a SQL condition and ORDER BY clause for alarm event queries
 * and matches individual event records against the same criteria.
 */
@SuppressWarnings({"JavaDoc"})
public class AlarmFilterImpl implements AlarmFilter, EventSqlQueryHelper {
    private final Location location;
    private final boolean atLocationOnly;
    private final Set<AlarmCategory> includeCategories;
    private final Set<AlarmCategory> excludeCategories;
    private final Date fromDate;
    private AlarmFilterFactory.Clusive fromClusivity;
    private final Date toDate;
    private AlarmFilterFactory.Clusive toClusivity;
    private final Date activeAt;
    private final boolean activeAtReversed;
    private final AlarmImpl fromAlarm;
    private final AlarmImpl toAlarm;
    private final Date fromReceiptDate;
    private AlarmFilterFactory.Clusive fromReceiptClusivity;
    private final Date toReceiptDate;
    private AlarmFilterFactory.Clusive toReceiptClusivity;
    private boolean reverseOrder;
    private final Set<AlarmTransitionState> fromTransitionStates;
    private final Set<AlarmTransitionState> toTransitionStates;
    private final boolean byAcknowledgePending;
    private final boolean byReturnToNormalPending;
    private final boolean byClosed;
    private final Boolean isCritical;
    private final long continueFromID;
    private final Set<String> includeCategoriesStrings;
    private final Set<String> excludeCategoriesStrings;

    /**
     * For internal use only
     */
    public AlarmFilterImpl(Location location,
                           boolean atLocationOnly, Set<AlarmCategory> includeCategories, Set<AlarmCategory> excludeCategories,
                           Date fromDate, AlarmFilterFactory.Clusive fromClusivity, Date toDate, AlarmFilterFactory.Clusive toClusivity,
                           Date activeAt, boolean activeAtReversed, AlarmImpl fromAlarm, AlarmImpl toAlarm,
                           Date fromReceiptDate, AlarmFilterFactory.Clusive fromReceiptClusivity,
                           Date toReceiptDate, AlarmFilterFactory.Clusive toReceiptClusivity,
                           boolean reverseOrder, long continueFromID,
                           EnumSet<AlarmTransitionState> fromTransitionStates, EnumSet<AlarmTransitionState> toTransitionStates,
                           boolean byAcknowledgePending, boolean byReturnToNormalPending, boolean byClosed, Boolean isCritical) {
        this.location = location;
        this.atLocationOnly = atLocationOnly;
        // Defensive copies are taken so later changes by the caller cannot alter the filter. Null
        // sets are not accepted.
        this.includeCategories = Collections.unmodifiableSet(new HashSet<AlarmCategory>(includeCategories));
        this.excludeCategories = Collections.unmodifiableSet(new HashSet<AlarmCategory>(excludeCategories));
        this.fromDate = fromDate == null ? null : (Date) fromDate.clone();
        this.fromClusivity = fromClusivity;
        this.toDate = toDate == null ? null : (Date) toDate.clone();
        this.toClusivity = toClusivity;
        this.activeAt = activeAt == null ? null : (Date) activeAt.clone();
        this.activeAtReversed = activeAtReversed;
        this.fromAlarm = fromAlarm;
        this.toAlarm = toAlarm;
        // The receipt dates are stored without copying, unlike the generation-time dates above.
        this.fromReceiptDate = fromReceiptDate;
        this.fromReceiptClusivity = fromReceiptClusivity;
        this.toReceiptDate = toReceiptDate;
        this.toReceiptClusivity = toReceiptClusivity;
        this.reverseOrder = reverseOrder;
        this.fromTransitionStates = Collections.unmodifiableSet(fromTransitionStates.clone());
        this.toTransitionStates = Collections.unmodifiableSet(toTransitionStates.clone());
        this.byAcknowledgePending = byAcknowledgePending;
        this.byReturnToNormalPending = byReturnToNormalPending;
        this.byClosed = byClosed;
        this.isCritical = isCritical;
        this.continueFromID = continueFromID;

        // The string sets mirror the category sets by reference name so that matches() can compare
        // them against record categories.
        this.includeCategoriesStrings = new TreeSet<String>();
        for (AlarmCategory cat : includeCategories) {
            includeCategoriesStrings.add(cat.getReferenceName());
        }

        this.excludeCategoriesStrings = new TreeSet<String>();
        for (AlarmCategory cat : excludeCategories) {
            excludeCategoriesStrings.add(cat.getReferenceName());
        }
    }

    /**
     * Returns the location this filter was limited to, if any.
     *
     * @return The <tt>location</tt> associated with this filter.
     */
    @Override
    public Location getLocation() {
        return location;
    }

    /**
     * Returns whether to include alarms at or below this location or just at this location. This value is only
     * valid when results to limited to a {@link #getLocation location}.
     *
     * @return <tt>true</tt> if only results at {@link #getLocation location}, <tt>false</tt> if including all
     * locations at or below {@link #getLocation location}.
     */
    public boolean getAtLocationOnly() {
        return atLocationOnly;
    }

    /**
     * Returns the Id to start from in order to continue the query
     *
     * @return the continuation it for this query.
     */
    public long getContinueFromID() {
        return continueFromID;
    }

    /**
     * Returns the unmodifiable <tt>Set</tt> of included categories for this filter.
     *
     * @return unmodifiable <tt>Set</tt> of included categories for this filter.
     */
    @NotNull
    public Set<AlarmCategory> getIncludedCategories() {
        return includeCategories;
    }

    /**
     * Returns the unmodifiable <tt>Set</tt> of excluded categories for this filter
     *
     * @return unmodifiable <tt>Set</tt> of excluded categories for this filter
     */
    @NotNull
    public Set<AlarmCategory> getExcludedCategories() {
        return excludeCategories;
    }

    /**
     * Returns a {@link Date}, if any, that represents the condition on generation time (or relative to
     * {@link #getActiveAt()} on the generation time) that this filter was constructed with.
     *
     * @return the resulted times to be matched (or if {@link #getActiveAt()} not <tt>null</tt> one end of the active period).
     */
    @Override
    @Nullable
    public Date getFromDate() {
        return fromDate == null ? null : (Date) fromDate.clone();
    }

    /**
     * Returns a {@link Date}, if any, that represents the condition on generation time (or relative to
     * {@link #getActiveAt()} on the generation time) that this filter was constructed with.
     *
     * @return the resulted times to be matched (or if {@link #getActiveAt()} not <tt>null</tt> the other end of the active period).
     */
    @Override
    @Nullable
    public Date getToDate() {
        return toDate == null ? null : (Date) toDate.clone();
    }

    /**
     * Returns an {@link AlarmImpl Alarm} that represents the condition on database Id that this filter was constructed with.
     *
     * @return the resulted alarm to be matched.
     */
    @Override
    @Nullable
    public Alarm getFromAlarm() {
        return fromAlarm;
    }

    /**
     * Returns an {@link AlarmImpl Alarm} that represents the condition on database Id that this filter was constructed with.
     *
     * @return the resulted alarm to be matched.
     */
    @Override
    @Nullable
    public Alarm getToAlarm() {
        return toAlarm;
    }

    /**
     * Returns a {@link Date}, if any, of the active time that this filter was constructed with.
     *
     * @return the active time to be matched.
     */
    @Override
    @Nullable
    public Date getActiveAt() {
        return activeAt == null ? null : (Date) activeAt.clone();
    }

    /**
     * Returns the direction of the {@link #getActiveAt()} search. This value is only valid when the
     * active time filter has been set.
     *
     * @return <tt>true</tt> if the active time search goes backwards (decreasing time).
     */
    public boolean getActiveAtReversed() {
        return activeAtReversed;
    }

    /**
     * Returns a {@link Date}, if any, that represents the condition on receipt time that this filter was constructed with.
     *
     * @return the resulted times to be matched. <tt>null</tt> means unconstrained.
     */
    @Nullable
    public Date getFromReceiptDate() {
        return fromReceiptDate == null ? null : (Date) fromReceiptDate.clone();
    }

    /**
     * Returns a {@link Date}, if any, that represents the condition on receipt time that this filter was constructed with.
     *
     * @return the resulted times to be matched. <tt>null</tt> means unconstrained.
     */
    @Nullable
    public Date getToReceiptDate() {
        return toReceiptDate == null ? null : (Date) toReceiptDate.clone();
    }

    /**
     * Returns the start date clusivity for the receipt time of this filter.
     */
    @NotNull
    public AlarmFilterFactory.Clusive getFromReceiptClusivity() {
        return fromReceiptClusivity;
    }

    /**
     * Returns the end date clusivity for the receipt time of this filter.
     */
    @NotNull
    public AlarmFilterFactory.Clusive getToReceiptClusivity() {
        return toReceiptClusivity;
    }

    /**
     * Returns the reverse order flag from this filter.
     *
     * @return <tt>true</tt> to reverse the order of the results.
     */
    public boolean getReverseOrder() {
        return reverseOrder;
    }

    /**
     * Returns the start date clusivity for this filter.
     *
     * @return the start date clusivity for this filter.
     */
    @NotNull
    public AlarmFilterFactory.Clusive getFromClusivity() {
        return fromClusivity;
    }


    /**
     * Returns the end date clusivity for this filter.
     *
     * @return the end date clusivity for this filter.
     */
    @NotNull
    public AlarmFilterFactory.Clusive getToClusivity() {
        return toClusivity;
    }

    /**
     * Returns the <tt>Set</tt> containing the permitted "from" states for this filter.
     *
     * @return the <tt>Set</tt> of acceptable origin {@link AlarmTransitionState states}
     */
    @NotNull
    public Set<AlarmTransitionState> getFromTransitionStates() {
        return fromTransitionStates;
    }

    /**
     * Returns the <tt>Set</tt> containing the permitted "to" states for this filter.
     *
     * @return the <tt>Set</tt> of acceptable destination {@link AlarmTransitionState states}
     */
    @NotNull
    public Set<AlarmTransitionState> getToTransitionStates() {
        return toTransitionStates;
    }

    /**
     * @return Return the pending acknowledge set flag
     */
    public boolean getAcknowledgePending() {
        return byAcknowledgePending;
    }

    /**
     * @return Return the pending return-to-normal set flag
     */
    public boolean getReturnToNormalPending() {
        return byReturnToNormalPending;
    }

    /**
     * @return Return the closed set flat.
     */
    public boolean getClosed() {
        return byClosed;
    }

    /**
     * @return Return the critical flag - <i>true</i> means alarms must be critical. <tt>null</tt> means unconstrained.
     */
    @Nullable
    public Boolean getIsCritical() {
        return isCritical;
    }

    /**
     * Use this filter to assemble that appropriate SQL conditional clause for an alarm event query.
     *
     * @return SQL conditions applicable to a History.
     * @throws DatabaseException if there was a problem with the request.
     */
    public String getFilterCondition() throws DatabaseException {
        SqlQueryBuilder builder = new SqlQueryBuilder();

        if (location != null) {
            buildLocationQuery(builder);
        }

        if (activeAt != null) {
            buildActiveAtSql(builder);
        }
        buildFromToSql(builder);
        buildReceiptFromToSql(builder);

        if ((!includeCategories.isEmpty()) || !excludeCategories.isEmpty()) {
            buildCategoriesSql(builder);
        }

        if (!fromTransitionStates.isEmpty()) {
            buildTransitionSql(builder, fromTransitionStates, "FROM_STATE_");
        }

        if (!toTransitionStates.isEmpty()) {
            buildTransitionSql(builder, toTransitionStates, "TO_STATE_");
        }

        addBoolToQuery(builder);

        if (isCritical != null) {
            final char bChar = isCritical ? '1' : '0';
            // CRITICAL_ is stored as the character '1' or '0'.
            builder.addClause("CRITICAL_ = '" + bChar + "'");
        }

        String where = builder.build();

        // An empty condition yields "" so the caller can append it without a dangling WHERE.
        return where.length() == 0 ? "" : "WHERE " + where;
    }

    private void buildLocationQuery(SqlQueryBuilder builder) throws DatabaseException {
        if (!(location instanceof CoreNodeLocationInternal)) {
            throw new DatabaseException("location is not CoreNode based and cannot have alarms");
        }

        // Microblock locations store alarms under their owning equipment, keyed by equipment dbid
        // plus the path below it. atLocationOnly has no effect for these types.
        if (location.getType() == LocationType.Microblock || location.getType() == LocationType.MicroblockComponent) {
            try {
                CoreNodeLocationInternal locationInternal = (CoreNodeLocationInternal) location;
                CoreNode myEquipment = locationInternal.getNode().findMyEquipment();     // throws if not found
                String relPath = locationInternal.getNode().getRelativePath(myEquipment);

                builder.addClause("EQUIPMENT_DBID_ = " + myEquipment.getDbid());
                // Single quotes are doubled so the relative path stays a valid SQL string literal.
                builder.addClause("SOURCE_PATH_ = '" + relPath.replace("'", "''") + "'");
            }
            catch (CoreNotFoundException e) {
                throw new DatabaseException("Cannot determine DBID/relative path for location");
            }
        }
        else if (atLocationOnly) {
            CoreNodeLocationInternal locationInternal = (CoreNodeLocationInternal) location;
            builder.addClause("EQUIPMENT_DBID_ = " + locationInternal.getNode().getDbid());
            // An empty source path selects alarms raised on the equipment node itself and none
            // from the microblocks under it.
            builder.addClause("SOURCE_PATH_ = ''");
        }
        else if (location.getType() != LocationType.Equipment && location.getType() != LocationType.Driver) {
            long locDbid = ((CoreNodeLocationInternal) location).getDbid();
            int level = CoreNodeUtility.getLevelFromTreeRoot(locDbid);
            builder.addClause("LEVEL" + level + " = " + locDbid);
        }
        else {
            CoreNodeLocationInternal locationInternal = (CoreNodeLocationInternal) location;
            builder.addClause("EQUIPMENT_DBID_ = " + locationInternal.getNode().getDbid());
        }
    }

    private void addBoolToQuery(SqlQueryBuilder builder) {
        // When both pending flags are set, the only clause added is "not closed", unless byClosed
        // is also set, in which case nothing is added at all. matches() still tests the flags one
        // by one. Changes here must keep the two paths agreeing on which rows pass.
        if (byAcknowledgePending && byReturnToNormalPending) {
            if (!byClosed) {
                // numBools is 1, so this becomes a plain AND clause and not an OR term.
                add_OR_IfNeeded(builder, 1, "TODO_SORT_ <> 6");
            }

            return;
        }

        int numBools = 0;
        if (byAcknowledgePending) {
            numBools++;
        }
        if (byReturnToNormalPending) {
            numBools++;
        }
        if (byClosed) {
            numBools++;
        }

        // A single flag is ANDed in directly. Two or more flags are wrapped in one OR group, so a
        // row passes if any chosen flag holds.
        if (numBools > 0) {

            if (numBools > 1) {
                builder.startOrClause();
            }

            if (byAcknowledgePending) {
                add_OR_IfNeeded(builder, numBools, "( ACK_REQUIRED_ = '1' AND ACK_TIME_ = 0 )");
            }

            if (byReturnToNormalPending) {
                add_OR_IfNeeded(builder, numBools, "( RETURN_EXPECTED_ = '1' AND RETURN_TIME_ = 0 )");
            }

            if (byClosed) {
                add_OR_IfNeeded(builder, numBools, "TODO_SORT_ = 6");
            }

            if (numBools > 1) {
                builder.endOrClause();
            }
        }
    }

    private void add_OR_IfNeeded(SqlQueryBuilder builder, int numBools, String clause) {
        if (numBools > 1) {
            builder.addOrClause(clause);
        }
        else {
            builder.addClause(clause);
        }
    }

    // Selects alarms generated at or before activeAt that are still open at that time. An alarm
    // counts as still open if it is awaiting return, or if it returned strictly after activeAt.
    private void buildActiveAtSql(SqlQueryBuilder builder) {
        builder.addClause("GENERATION_TIME_ <= " + activeAt.getTime());

        builder.startOrClause();
        builder.addOrClause("(RETURN_EXPECTED_ = '1' AND RETURN_TIME_ = 0)");
        builder.addOrClause("RETURN_TIME_ > " + activeAt.getTime());
        builder.endOrClause();
    }

    private void buildFromToSql(SqlQueryBuilder builder) {
        final boolean forward = isForwardInTime();

        boolean skipFrom = false;
        boolean skipTo = false;

        // Continuation replaces the "from" bound, or the "to" bound when the order is reversed.
        // The inclusive >= / <= re-reads the row at continueFromID, so the caller must tolerate
        // one repeated row. This branch runs only when there is no receipt bound;
        // buildReceiptFromToSql handles the other case.
        if (continueFromID != 0 && fromReceiptDate == null && toReceiptDate == null) {
            @SuppressWarnings({"PointlessBooleanExpression"})
            boolean continueIsForward = reverseOrder ? !forward : forward;
            builder.addClause("RECORD_ID_ " + (continueIsForward ? ">=" : "<=") + " " + continueFromID);

            if (reverseOrder) {
                skipTo = true;
            }
            else {
                skipFrom = true;
            }
        }

        if (!skipFrom) {
            String eq = fromClusivity == AlarmFilterFactory.Clusive.Inclusive ? "=" : "";

            if (fromDate != null) {
                builder.addClause("GENERATION_TIME_ " + (forward ? ">" : "<") + eq + " " + fromDate.getTime());
            }

            if (fromAlarm != null) {
                builder.addClause("RECORD_ID_ " + (forward ? ">" : "<") + eq + " " + fromAlarm.getAlarmId());
            }
        }

        if (!skipTo) {
            String eq = toClusivity != AlarmFilterFactory.Clusive.Inclusive ? "" : "=";

            if (toDate != null) {
                builder.addClause("GENERATION_TIME_ " + (forward ? "<" : ">") + eq + " " + toDate.getTime());
            }

            if (toAlarm != null) {
                builder.addClause("RECORD_ID_ " + (forward ? "<" : ">") + eq + " " + toAlarm.getAlarmId());
            }
        }
    }

    private void buildReceiptFromToSql(SqlQueryBuilder builder) {
        final boolean forward = isReceiptForwardInTime();

        boolean skipFrom = false;
        boolean skipTo = false;

        // With receipt bounds present, the continuation id is compared against RECEIPT_TIME_, not
        // RECORD_ID_. The receipt path pages by receipt time, matching the ORDER BY in
        // getOrderByClause.
        if (continueFromID != 0 && (fromReceiptDate != null || toReceiptDate != null)) {
            @SuppressWarnings({"PointlessBooleanExpression"})
            boolean continueIsForward = reverseOrder ? !forward : forward;
            builder.addClause("RECEIPT_TIME_ " + (continueIsForward ? ">=" : "<=") + " " + continueFromID);

            if (reverseOrder) {
                skipTo = true;
            }
            else {
                skipFrom = true;
            }
        }

        if (!skipFrom) {
            String eq = fromReceiptClusivity != AlarmFilterFactory.Clusive.Inclusive ? "" : "=";

            if (fromReceiptDate != null) {
                builder.addClause("RECEIPT_TIME_ " + (forward ? ">" : "<") + eq + " " + fromReceiptDate.getTime());
            }
        }

        if (!skipTo) {
            String eq = toReceiptClusivity != AlarmFilterFactory.Clusive.Inclusive ? "" : "=";

            if (toReceiptDate != null) {
                builder.addClause("RECEIPT_TIME_ " + (forward ? "<" : ">") + eq + " " + toReceiptDate.getTime());
            }
        }
    }

    private void buildTransitionSql(SqlQueryBuilder builder, Set<AlarmTransitionState> states, String fieldName) {
        builder.startOrClause();

        for (AlarmTransitionState state : states) {
            // Stored states are compared by enum ordinal, so reordering AlarmTransitionState would
            // change which rows match.
            builder.addOrClause(fieldName + " = " + state.ordinal());
        }

        builder.endOrClause();
    }

    private void buildCategoriesSql(SqlQueryBuilder builder) throws DatabaseException {
        Set<AlarmCategory> useInclude = includeCategories;
        Set<AlarmCategory> useExclude = excludeCategories;

        // When a category appears in both sets, it is dropped from both copies. The copies are
        // made so the unmodifiable fields stay untouched. Once an include remains, the exclude
        // list is ignored, because the include list already limits the result.
        if (!useInclude.isEmpty() && !useExclude.isEmpty()) {
            useInclude = new HashSet<AlarmCategory>(includeCategories);
            useExclude = new HashSet<AlarmCategory>(excludeCategories);
            useInclude.removeAll(excludeCategories);
            useExclude.removeAll(includeCategories);
        }

        try {
            if (!useInclude.isEmpty()) {
                builder.startOrClause();
                for (AlarmCategory category : useInclude) {
                    String referenceName = category.getReferenceName();
                    // The reference name is validated before it is put into the SQL text
                    // unescaped. A CJDataValueException is rethrown as a DatabaseException.
                    RefName.validate(referenceName);
                    builder.addOrClause("CATEGORY_ = '" + referenceName + "'");
                }
                builder.endOrClause();
            }
            else if (!useExclude.isEmpty()) {
                for (AlarmCategory category : useExclude) {
                    String referenceName = category.getReferenceName();
                    RefName.validate(referenceName);
                    // The exclusions are ANDed together, so a row fails if it equals any of them,
                    // as matches() also rejects any excluded category.
                    builder.addClause("CATEGORY_ <> '" + referenceName + "'");
                }
            }
            else {
                // This is reached only when every include was cancelled by an exclude and no
                // exclude remains. The query then returns only rows with an empty category.
                builder.addClause("CATEGORY_ = ''");  // Get only uncategorized
            }
        }
        catch (CJDataValueException e) {
            throw new DatabaseException("Category error - " + e.getMessage(), e);
        }
    }

    /**
     * This returns a SQL ORDER BY clause for an alarm event query.
     *
     * @return the SQL Orber By clause.
     */
    public String getOrderByClause() {
        // Receipt ordering takes over whenever either receipt bound is set, matching the choice
        // made in the two from/to builders.
        if (fromReceiptDate == null && toReceiptDate == null) {
            boolean forward = isForwardInTime();
            if (reverseOrder) {
                forward = !forward;
            }

            return forward ? "ORDER BY RECORD_ID_" : "ORDER BY RECORD_ID_ DESC";
        }

        boolean forward = isReceiptForwardInTime();
        if (reverseOrder) {
            forward = !forward;
        }

        return forward ? "ORDER BY RECEIPT_TIME_" : "ORDER BY RECEIPT_TIME_ DESC";
    }

    // True when results should run from the "from" bound toward the "to" bound in increasing
    // order. Without activeAt, direction is forward unless both bounds are set and "to" lies
    // before "from".
    private boolean isForwardInTime() {
        final boolean forward;

        if (activeAt != null) {
            forward = !activeAtReversed;
        }
        else if (fromDate == null && fromAlarm == null) {
            forward = true;
        }
        else if (toDate == null && toAlarm == null) {
            forward = true;
        }
        else {
            // from/to is by date or by alarm id
            long useFromMillis = fromDate != null ? fromDate.getTime() * 1000 : fromAlarm.getAlarmId();
            // A date bound is scaled by 1000 before it is compared with the other bound, which may
            // be an alarm id. This makes direction follow the mixed pair. For example, from = 5000
            // ms and to = alarm 7 gives 5,000,000 against 7, which is backward. The same scaling
            // applies when both bounds are dates, so it cannot flip the order there.
            long useToMillis = toDate != null ? toDate.getTime() * 1000 : toAlarm.getAlarmId();
            forward = useToMillis >= useFromMillis;
        }

        return forward;
    }

    // The receipt direction only turns backward when both receipt bounds are set and to < from.
    private boolean isReceiptForwardInTime() {
        final boolean forward;

        if (fromReceiptDate == null) {
            forward = true;
        }
        else if (toReceiptDate == null) {
            forward = true;
        }
        else {
            // from/to is by date
            long useFromMillis = fromReceiptDate.getTime();
            long useToMillis = toReceiptDate.getTime();
            forward = useToMillis >= useFromMillis;
        }

        return forward;
    }


    // Checks whether the event record satisfies this filter.
    public boolean matches(CoreEventRecordUnmodifiable cer) {
        final Date genTime = cer.getGenerationTime();
        if (genTime == null) {  // records without a generation time never match
            return false;
        }

        if (activeAt != null) {
            if (!cer.getReturnExpected()) {
                return false;
            }
            // An alarm generated after activeAt cannot be active at that time.
            if (genTime.compareTo(activeAt) > 0) {
                return false;
            }
            // A returned alarm with RETURN_TIME equal to activeAt still matches here, while the
            // SQL requires RETURN_TIME_ > activeAt.
            if (!cer.getReturnPending() && cer.getReturnTime().compareTo(activeAt) < 0) {
                return false;
            }
        }

        final boolean testAsTrue = isForwardInTime();

        // An equal time passes only when the bound is inclusive. Otherwise the record must lie on
        // the "to" side of the bound in the filter's direction, so the same test serves for both
        // ascending and descending ranges.
        if (fromDate != null) {
            if (genTime.compareTo(fromDate) == 0) {
                if (fromClusivity != AlarmFilterFactory.Clusive.Inclusive) {
                    return false;
                }
            }
            else if ((genTime.compareTo(fromDate) < 0) == testAsTrue) {
                return false;
            }
        }

        if (fromAlarm != null) {
            if (cer.getRecordID() == fromAlarm.getAlarmId()) {
                if (fromClusivity != AlarmFilterFactory.Clusive.Inclusive) {
                    return false;
                }
            }
            else if ((cer.getRecordID() < fromAlarm.getAlarmId()) == testAsTrue) {
                return false;
            }
        }

        if (toDate != null) {
            if (genTime.compareTo(toDate) == 0) {
                if (toClusivity != AlarmFilterFactory.Clusive.Inclusive) {
                    return false;
                }
            }
            else if ((genTime.compareTo(toDate) > 0) == testAsTrue) {
                return false;
            }
        }

        if (toAlarm != null) {
            if (cer.getRecordID() == toAlarm.getAlarmId()) {
                if (toClusivity != AlarmFilterFactory.Clusive.Inclusive) {
                    return false;
                }
            }
            else if ((cer.getRecordID() > toAlarm.getAlarmId()) == testAsTrue) {
                return false;
            }
        }
        // getReceiptTime is dereferenced only when a receipt bound is set.
        final Date recTime = cer.getReceiptTime();
        final boolean testReceiptAsTrue = isReceiptForwardInTime();

        if (fromReceiptDate != null) {
            if (recTime.compareTo(fromReceiptDate) == 0) {
                if (fromReceiptClusivity != AlarmFilterFactory.Clusive.Inclusive) {
                    return false;
                }
            }
            else if ((recTime.compareTo(fromReceiptDate) < 0) == testReceiptAsTrue) {
                return false;
            }
        }

        if (toReceiptDate != null) {
            if (recTime.compareTo(toReceiptDate) == 0) {
                if (toReceiptClusivity != AlarmFilterFactory.Clusive.Inclusive) {
                    return false;
                }
            }
            else if ((recTime.compareTo(toReceiptDate) > 0) == testReceiptAsTrue) {
                return false;
            }
        }

        // A null category is treated as "" so uncategorized records can be compared against the
        // category sets.
        String cat = cer.getCategory() == null ? "" : cer.getCategory();
        if (!includeCategoriesStrings.isEmpty() && !includeCategoriesStrings.contains(cat)) {
            return false;
        }
        if (excludeCategoriesStrings.contains(cat)) {
            return false;
        }

        if (!containsState(fromTransitionStates, cer.getFromState())) {
            return false;
        }
        if (!containsState(toTransitionStates, cer.getToState())) {
            return false;
        }

        // Any one of the selected flags is enough to match, as in the OR group built by
        // addBoolToQuery.
        if (byAcknowledgePending || byReturnToNormalPending || byClosed) {
            boolean anyMatch = false;

            if (byAcknowledgePending && cer.getAckPending()) {
                anyMatch = true;
            }

            if (byReturnToNormalPending && cer.getReturnPending()) {
                anyMatch = true;
            }

            if (byClosed && cer.getClosed()) {
                anyMatch = true;
            }

            if (!anyMatch) {
                return false;
            }
        }

        if (isCritical != null) {
            // Unboxing isCritical is done only after the null check, so a null means the filter is
            // unconstrained.
            if (cer.getCritical() != isCritical) {
                return false;
            }
        }

        if (location != null) {
            if (atLocationOnly) {
                // This compares the equipment dbid with the location's own dbid. No source-path
                // check is made.
                if (cer.getEquipmentDbid() != ((CoreNodeLocationInternal) location).getDbid()) {
                    return false;
                }
            }
            else {
                // Being under the geographic root, every record counts as inside it, so no level
                // scan is done.
                boolean isGeoRoot = location.getType() == LocationType.System && location.getTree().getType() == SystemTree.Geographic;

                if (!isGeoRoot) {
                    long locDbid = ((CoreNodeLocationInternal) location).getDbid();
                    long levels[] = cer.getLevels();
                    // The loop returns early on a level hit. The checks below it are skipped, and
                    // the location test is the last one made.
                    for (long level : levels) {
                        if (locDbid == level) {
                            return true;
                        }
                    }

                    return false;
                }
            }
        }

        return true;
    }

    // An empty set accepts every state. An ordinal outside the enum's range never matches a
    // non-empty set.
    boolean containsState(Set<AlarmTransitionState> testSet, int ordinal) {
        if (testSet.isEmpty()) {
            return true;
        }

        AlarmTransitionState[] choices = AlarmTransitionState.values();

        if (ordinal < 0 || ordinal >= choices.length) {
            return false;
        }

        return testSet.contains(choices[ordinal]);
    }

}
