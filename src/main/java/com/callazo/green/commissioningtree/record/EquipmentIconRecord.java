/*
 * Describes one icon choice: a label for display, the value to store in equipment records, and a
 * server-relative URL for the image.
 */
package com.callazo.green.commissioningtree.record;

import io.swagger.v3.oas.annotations.media.Schema;

public class EquipmentIconRecord {
    @Schema(name="UI Label", description = "Descriptive label useful for UI display")
    public String label;

    @Schema(name="Value", description = "The value to use in equipment records")
    public String value;

    @Schema(name="URL", description = "The server relative path for the icon" )
    public String url;
}
