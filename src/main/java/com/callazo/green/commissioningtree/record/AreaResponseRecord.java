/*
 * Wraps an area's properties with a persistent lookup id and a traits map. The device, driver,
 * equipment, network and site response records use the same shape.
 */
package com.callazo.green.commissioningtree.record;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

public class AreaResponseRecord {
    @Schema(description = "Persistent lookup string to use to reference the AREA")
    public String id;

    @Schema(description = "The properties of the AREA")
    public AreaRecord properties;

    @Schema(description = "Map of traits (key/value pairs) to provide hints to a user interface. AREA currently has no traits.", example = "{ }")
    public Map<String, Object> traits;
}
