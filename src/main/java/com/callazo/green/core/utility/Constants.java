/*
 * Holds two fixed repository paths: the geographic tree root and the new-area clone definition.
 */
package com.callazo.green.core.utility;

public class Constants {
    public static final String TREES_GEOGRAPHIC_PATH = "/trees/geographic";
    public static final String NEW_AREA_CLONE_PATH = "/defs/core/new_area";
}
