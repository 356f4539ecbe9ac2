/*
 * Carries alarm filter criteria as a JSON request body in which every field is optional: boxed
 * Boolean and object fields stay null when absent, and the schema text treats absence as no
 * restriction. It holds raw strings and enums only, so no location, alarm or category text is
 * checked here. AlarmFilterFactory.fromAlarmFilterRecord takes this record together with an
 * AlarmManager and applies its criteria to the factory, and it declares UnresolvableException and
 * InvalidRecordException for criteria that cannot be used. The two page ids travel alongside the
 * criteria.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Nothing in this class enforces the precedence or defaults described here; they depend on how the
 * record is applied to a factory.
 */
@Schema(description = "Record for alarm filter criteria.  If a filter criteria is not specified, then that typically means " +
        "\"all\". For example, if isCritical=true is specified, then only critical alarms are returned, otherwise both types are returned." +
        "<p/>" +
        " Note that \"fromAlarm\" will take precedence over \"fromDate\". The same hold true for \"toAlarm\" though it is ok " +
        " to mix \"fromDate\" and \"toAlarm\" and vice versa.  " +
        "LocalDateTime strings are formatted according to ISO local date time. " +
        "Example \"2022-12-25T05:30:00\" or \"2022-12-25T05:30:00.00Z\"")
public class AlarmFilterRecord
{
    /**
     * Kept as text so either a lookup string or a GQL path can be sent; it corresponds to
     * AlarmFilterFactory.at, and AlarmRecord.location holds a GQL path of the same kind.
     */
    @Schema(description = "Filter location. This can be a lookup string or GQL path. If present, " +
            "alarms will be limited based on the location (see 'atLocationOnly')", example = "#room123")
    public String location;

    /**
     * Boxed so absence can be told apart from false; the factory documents atLocationOnly as
     * producing an error when no location is set, so true without a location is expected to fail.
     */
    @Schema(description = "If present and true, then only alarms at the specified location will be " +
            "selected.  Otherwise it will select alarms there an below.", example = "fals")
    public Boolean atLocationOnly;

    /**
     * LocalDateTime carries no zone or offset, so the value is a wall-clock time; the STRING shape
     * makes Jackson read and write ISO text such as 2023-12-25T05:30:00 rather than a numeric
     * form.
     */
    @Schema(description = "If present, this sets the starting date/time of the selection. See 'fromClusive'.", example = "2023-12-25T05:30:00.00Z")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public LocalDateTime fromDate;

    /**
     * Same form as fromDate; either end may be sent alone, and per AlarmFilter a missing end means
     * no limit on that side.
     */
    @Schema(description = "If present, this sets the ending date/time of the selection. See 'toClusive'.", example = "2023-12-25T05:30:00.00Z")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public LocalDateTime toDate;

    /**
     * An alarm lookup string, the same form as AlarmRecord.alarmId; per AlarmFilter.getFromAlarm,
     * that alarm's generation time becomes the lower bound.
     */
    @Schema(description = "If present, this sets the starting alarm record of the selection. See 'fromClusive'.", example = "ALM:1:608768e3f57d8")
    public String fromAlarm;

    /**
     * Upper-bound counterpart of fromAlarm; the schema allows pairing it with fromDate, for
     * example all alarms from a fixed date up to a known alarm.
     */
    @Schema(description = "If present, this sets the ending alarm record of the selection. See 'toClusive'.", example = "ALM:1:608768e3f57d8")
    public String toAlarm;

    /**
     * Null means absent; the Clusive constants are Inclusive and Exclusive, and with default
     * Jackson enum handling the JSON text must match those names exactly.
     */
    @Schema(description = "This applies to fromDate and fromAlarm as whether that is inclusive or not. If not " +
            "present, it will be inclusive")
    public AlarmFilterFactory.Clusive fromClusive;

    /**
     * Bounds toDate and toAlarm alike, so one setting covers whichever of the two is sent.
     */
    @Schema(description = "This applies to toDate and toAlarm as whether that is inclusive or not. If not " +
            "present, it will be inclusive")
    public AlarmFilterFactory.Clusive toClusive;

    /**
     * Per AlarmFilter.getActiveAt, the other time bounds should be null when an active-at time is
     * used, and some methods may throw otherwise, so combining this with fromDate or toDate may
     * fail when applied.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @Schema(description = "If present, this selects only alarms 'active' at the specified date/time.", example = "2023-12-25T05:30:00.00Z")
    public LocalDateTime activeAtDate;

    /**
     * Only meaningful together with activeAtDate; true selects alarms that are not active at that
     * time.
     */
    @Schema(description = "If present, this inverts the meaning of 'activeAtDate' and select alarms not active at " +
            "the date/time.")
    public Boolean activeAtReversed;

    /**
     * Receipt bounds filter on the server receipt time, which AlarmFilter keeps apart from the
     * generation-time bounds of fromDate and toDate.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @Schema(description = "If present, this selected alarms after the time they were received by the server. " +
            "See 'fromReceiptClusive'.")
    public LocalDateTime fromReceiptDate;

    /**
     * Upper bound on receipt time, in the same ISO string form as the other date fields.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    @Schema(description = "If present, this selected alarms before the time they were received by the server. " +
            "See 'toReceiptClusive'.")
    public LocalDateTime toReceiptDate;

    /**
     * Clusivity for fromReceiptDate only; it has no bearing on fromDate or fromAlarm.
     */
    @Schema(description = "This applies to fromReceiptDate as whether that time is inclusive or not. If not " +
            "present, it will be inclusive")
    public AlarmFilterFactory.Clusive fromReceiptClusive;

    /**
     * Clusivity for toReceiptDate only; Exclusive leaves out an alarm received exactly at that
     * time.
     */
    @Schema(description = "This applies to toReceiptDate as whether that time is inclusive or not. If not " +
            "present, it will be inclusive")
    public AlarmFilterFactory.Clusive toReceiptClusive;

    /**
     * Reference names as given by AlarmCategory.getReferenceName, which are case sensitive;
     * AlarmCategories.get throws UnknownAlarmCategoryException for an unknown name while
     * getAvailable drops it, so the lookup used decides whether a misspelled name is an error.
     */
    @ArraySchema(arraySchema = @Schema(
                implementation = String.class,
                description = "If present, limits the selection to the specified categories (reference name)",
                example = "[ \"hvac_critical\", \"firesystem_critical\"]"))
    public List<String> includeCategories;

    /**
     * Exclusion wins over inclusion: with include [a, b] and exclude [b], only category a is
     * selected, matching the factory's include and exclude rules.
     */
    @ArraySchema(arraySchema = @Schema(
            implementation = String.class,
            description = "If present, excludes the selection from the specified categories (reference name).  " +
                    "If 'includeCategories' is present, it has the logical effect of removing the categories from the include set",
            example = "[ \"hvac_critical\", \"firesystem_critical\"]"))
    public List<String> excludeCategories;

    /**
     * Values are AlarmTransitionState names such as NORMAL; AlarmFilter ignores an empty state
     * set, so an empty list restricts nothing.
     */
    @ArraySchema(arraySchema = @Schema(
            implementation = AlarmTransitionState.class,
            description = "If present, limits the selection to alarms transitioning 'from' the specified state(s).",
            example = "[ \"NORMAL\" ]"))
    public List<AlarmTransitionState> fromStates;

    /**
     * Listing the four members of AlarmTransitionState.NOT_NORMAL selects every alarm whose to
     * state is anything but NORMAL.
     */
    @ArraySchema(arraySchema = @Schema(
            implementation = AlarmTransitionState.class,
            description = "If present, limits the selection to alarms transitioning 'to' the specified state(s).",
            example = "[ \"OFF_NORMAL\", \"FAULT\" ]"))
    public List<AlarmTransitionState> toStates;

    /**
     * Maps to byAcknowledgePending, which takes no argument, so only true can change the filter;
     * null and false leave it as it was.
     */
    @Schema(description = "If present and true, it selects the alarms that are/are not still pending user acknowledgement.  " +
            "False has no effect.")
    public Boolean byAcknowledgePending;

    /**
     * Same true-only rule as byAcknowledgePending, mapping to the argument-free
     * byReturnToNormalPending.
     */
    @Schema(description = "If present and true, it selects the alarms that have/have not returned to normal.  " +
            "False has no effect.")
    public Boolean byReturnToNormalPending;

    /**
     * Same true-only rule, mapping to byClosed; closed has the meaning of Alarm.isClosed, the same
     * value AlarmRecord.closed reports.
     */
    @Schema(description = "If present and true, it selects the alarms that are closed (returned to normal and " +
            "acknowledged).  False has no effect.  To only select all non-closed alarms, set 'byAcknowledgePending' " +
            "and 'byReturnToNormalPending' to 'true'.")
    public Boolean byClosed;

    /**
     * Unlike the three flags above, false matters here: it corresponds to isCritical(false) and
     * selects only non-critical alarms, while null leaves criticality unused.
     */
    @Schema(description = "If present, limits the selection to alarms that are/are not classified as critical.")
    public Boolean isCritical;

    /**
     * Opaque paging token; none of the filter criteria above depend on it.
     */
    @Schema(description = "The paging id for the next page.  See AlarmQueryRecord.")
    public String nextPageId;

    /**
     * Counterpart token for the previous page, carried as plain text like nextPageId.
     */
    @Schema(description = "The paging id for the previous page.  See AlarmQueryRecord.")
    public String previousPageId;
}
