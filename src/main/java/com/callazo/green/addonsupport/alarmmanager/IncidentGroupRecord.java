/*
 * Plain data holder for an incident group, whose public fields Jackson serializes directly, with
 * closedTime written as a string.
 */
package com.callazo.green.addonsupport.alarmmanager;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.time.LocalDateTime;
import java.util.List;

/**
 * NON_EMPTY leaves out a null or empty alarms list and a null closedTime.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class IncidentGroupRecord {

    public List<AlarmRecord> alarms;
    public boolean isConfiguredToReturnToNormal;
    public boolean isReturnedToNormal;
    public boolean isClosed;
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public LocalDateTime closedTime;

}
