/*
 * Flattens an Alarm into a JSON-ready snapshot: the Alarm constructor copies the alarm's values at
 * that moment, turning each Date into a local time and a missing location or operator into an
 * empty or null field. Later changes to the alarm are not reflected; AlarmManager.refresh gives a
 * current alarm from which a new record can be built. The no-argument constructor leaves every
 * field at its default so the record can be filled from JSON.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.callazo.green.addonsupport.access.MissingLocationException;
import com.callazo.green.addonsupport.access.MissingOperatorException;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * NON_EMPTY leaves null fields and empty strings out of the JSON, so an unacknowledged alarm omits
 * ackTime and ackOperator, and the empty location fallback is omitted too.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
@Schema(description = "Detail information about an alarm")
public class AlarmRecord
{
    /**
     * Lets Jackson create the record before it sets the public fields when reading JSON.
     */
    public AlarmRecord()
    {
    }

    public AlarmRecord(Alarm alarm)
    {
        try
        {
            // A missing location raises MissingLocationException rather than returning null, hence
            // the catch.
            location = alarm.getLocation().getGQLPath();
        } catch (MissingLocationException e)
        {
            // Empty rather than null, but under NON_EMPTY both keep the field out of the output.
            location = "";
        }

        alarmId = alarm.getLookupString();
        shortText = alarm.getShortText();
        longText = alarm.getLongText();
        generationTime = convertDate(alarm.getGenerationTime());
        receiptTime = convertDate(alarm.getReceiptTime());
        // The acknowledge time is read only for acknowledged alarms, so convertDate never sees an
        // unacknowledged alarm's time; otherwise ackTime stays null.
        ackTime = alarm.isAcknowledged() ? convertDate(alarm.getAcknowledgeTime()) : null;
        ackComments = alarm.getAcknowledgeComments();
        canBeAcknowledged = alarm.canAcknowledge();
        acknowledged = alarm.isAcknowledged();
        canForceToNormal = alarm.canForceToNormal();
        alarmCategory = alarm.getCategory();
        fromState = alarm.getTransitionFromState();
        toState = alarm.getTransitionToState();
        isReturnedToNormal = alarm.isReturnedToNormal();
        isForcedToNormal = alarm.isForcedToNormal();
        isCritical = alarm.isConfiguredAsCritical();
        closed = alarm.isClosed();
        try
        {
            // Guarded like ackTime; when an acknowledged alarm has no known operator,
            // MissingOperatorException yields null so the record is still built.
            ackOperator = alarm.isAcknowledged() ? alarm.getAcknowledgingOperator().getDisplayName() : null;
        } catch (MissingOperatorException e)
        {
            ackOperator = null;
        }
    }

    /**
     * Holds the alarm's lookup string, so it can be passed back to AlarmManager.lookup or sent as
     * fromAlarm or toAlarm in AlarmFilterRecord.
     */
    @Schema(description = "An opaque alarm ID that is unique systemwide", example = "ALM:1:608768e3f57d8")
    public String alarmId;

    @Schema(description = "The GQL path to the alarm location", example = "#room123")
    public String location;

    @Schema(description = "The alarm short text", example = "The filter is dirty")
    public String shortText;

    @Schema(description = "The alarm long text", example = "The filter has reach 90% run time. Inspect and replace,")
    public String longText;

    @Schema(description = "The time (at the controller) when the alarm was generated", example = "2023-10-24T09:45:45.943")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public LocalDateTime generationTime;

    @Schema(description = "The time (at the server) when the alarm was received", example = "2023-10-24T09:45:45.943")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public LocalDateTime receiptTime;

    @Schema(description = "The time (at the server) when the operator acknowledged the alarm", example = "2023-10-24T09:45:45.943")
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public LocalDateTime ackTime;

    @Schema(description = "If present, the operator that acknowledged", example = "joeuser")
    public String ackOperator;

    @Schema(description = "If present, the operator's comments that acknowledged", example = "joeuser")
    public String ackComments;

    @Schema(description = "Does the alarm have a pending acknowledgement")
    public boolean canBeAcknowledged;
    @Schema(description = "Was the alarm acknowledged")
    public boolean acknowledged;
    @Schema(description = "Can the alarm be force to nomal")
    public boolean canForceToNormal;
    @Schema(description = "The alarm category", example = "hvac_critical")
    public AlarmCategory alarmCategory;
    @Schema(description = "The start the alarm transitioned FROM", example = "NORMAL")
    public AlarmTransitionState fromState;
    @Schema(description = "The start the alarm transitioned TO", example = "OFF_NORMAL")
    public AlarmTransitionState toState;
    @Schema(description = "Has the alarm return to the normal state")
    public boolean isReturnedToNormal;
    @Schema(description = "Was the alarm forced to normal")
    public boolean isForcedToNormal;
    @Schema(description = "Is the alarm classified as critical")
    public boolean isCritical;
    @Schema(description = "Is the alarm closed. It has returned to normal and acknowledged if needed.")
    public boolean closed;

    /**
     * Converts through the Instant into the JVM default zone, so the result depends on the server:
     * 12:00 UTC becomes 14:00 on a server at UTC+2; a null Date throws NullPointerException.
     */
    public static LocalDateTime convertDate(Date d)
    {
        return LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
    }
}
