/*
 * Holds the editable properties of an area node: a reference name, a display name, free-text
 * notations and the views assigned to it. Swagger schema annotations document each field for the
 * API.
 */
package com.callazo.green.commissioningtree.record;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class AreaRecord {
    @Schema(description = "Reference name", example = "#room123")
    public String refName;

    @Schema(description = "Display name", example = "Room 123")
    public String displayName;

    @Schema(description = "Notations property", example = "Room is used 24x7")
    public String notations;

    @Schema(description = "List of views assigned to this area.")
    public List<ViewRecord> views;

}
