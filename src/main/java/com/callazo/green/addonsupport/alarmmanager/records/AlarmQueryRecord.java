/*
 * Holds one page of alarm query results, with Swagger schema annotations for the API docs, plus
 * optional filter records for fetching the neighbouring pages.
 */
package com.callazo.green.addonsupport.alarmmanager.records;

import com.callazo.green.addonsupport.alarmmanager.AlarmFilterRecord;
import com.callazo.green.addonsupport.alarmmanager.AlarmRecord;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "The results returns for an alarm record query")
public class AlarmQueryRecord {
    /**
     * Fields are public and mutable, with no constructor or checks, so any of them may be left
     * null.
     */
    @ArraySchema(arraySchema = @Schema(implementation = AlarmRecord.class, description = "The list of alarm records."))
    public List<AlarmRecord> alarms;

    @Schema(description = "If not null, an AlarmFilterRecord to use for getting the next page of alarms")
    public AlarmFilterRecord next;

    @Schema(description = "If not null, an AlarmFilterRecord to use for getting the previous page of alarms")
    public AlarmFilterRecord previous;

}
