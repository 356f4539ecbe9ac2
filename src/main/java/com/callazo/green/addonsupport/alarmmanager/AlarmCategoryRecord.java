/*
 * Data carrier for one alarm category, mirroring the properties of AlarmCategory plus a system
 * flag; it has only public mutable fields with Swagger schema text and no behavior, so whatever
 * code fills it decides every value.
 */
package com.callazo.green.addonsupport.alarmmanager;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Properties of an alarm category")
public class AlarmCategoryRecord
{
    @Schema(description = "The reference name the category", example = "hvac_critital")
    public String referenceName;

    @Schema(description = "The display name of the category", example = "HVAC Critical")
    public String displayName;

    @Schema(description = "The URL path to the icon image", example = "/_common/lvl5/graphics/event_categories/hvac_critical.png")
    public String iconImagePath;

    @Schema(description = "If the alarm category is a standard system category", example = "true")
    public boolean isSystem;
}
