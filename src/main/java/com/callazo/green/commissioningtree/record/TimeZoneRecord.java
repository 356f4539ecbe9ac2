/*
 * Describes one selectable time zone by its ID and display name. It flags whether the zone is a
 * common choice and whether it observes daylight saving time.
 */
package com.callazo.green.commissioningtree.record;

import io.swagger.v3.oas.annotations.media.Schema;

public class TimeZoneRecord {
    @Schema(description = "Time zone display name", example = "Eastern Standard Time")
    public String timeZoneDisplayName;

    @Schema(description = "Is the time zone considered a common choice")
    public boolean isCommon;

    @Schema(description = "The time zone ID", example = "America/New_York")
    public String timeZoneID;

    @Schema(description = "Does the time zone adjust for daylight savings time")
    public boolean usesDaylightSavingTime;

}
