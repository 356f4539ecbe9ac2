/*
 * Maps block definition names to the trend-log settings each block exposes in its configuration
 * tree. Each constant pairs a definition string with three path strings: buffer size, notification
 * threshold and historical-trending enable. The constructor wraps each path in a PathInstance that
 * targets the "value" attribute, and it adds a flag path under the logic-builder directory.
 * Several constants share one definition, so getTrendObjects scans every constant and can return
 * one or many matches for a block. isTrendMicroblock is just a non-empty test on that scan. All
 * state is fixed when the constants are built.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;

import java.util.ArrayList;
import java.util.List;

/**
 * Lookups match on the definition string passed to the constructor, never on the constant's own
 * name. PAI, for example, is found with "m$bptax1", and asking for "PAI" yields nothing.
 */
public enum TrendObject {

    /**
     * Most constants follow one path layout: core directory, a BLKD whose reference-name repeats
     * the definition, the data directory, a typed structure element, a BTRN trend_log, then the
     * leaf setting. The definition inside the paths and the first argument must be edited
     * together, or lookups and paths will point at different blocks.
     */
    ASVI("m$asvi", "DIR[@reference-name='core']/BLKD[@reference-name='m$asvi']/DIR[@reference-name='data']/ASVI[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$asvi']/DIR[@reference-name='data']/ASVI[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$asvi']/DIR[@reference-name='data']/ASVI[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    /**
     * Uses the four-argument constructor, so its flag path is the shared unsuffixed
     * use_notification_threshold path, the same one most single-trend constants get.
     */
    BAI("m$baix1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$baix1']/DIR[@reference-name='data']/BAI[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$baix1']/DIR[@reference-name='data']/BAI[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$baix1']/DIR[@reference-name='data']/BAI[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    BAO("m$baox1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$baox1']/DIR[@reference-name='data']/BAO[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$baox1']/DIR[@reference-name='data']/BAO[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$baox1']/DIR[@reference-name='data']/BAO[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    BBI("m$bbix1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bbix1']/DIR[@reference-name='data']/BBI[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bbix1']/DIR[@reference-name='data']/BBI[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bbix1']/DIR[@reference-name='data']/BBI[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    BBO("m$bbox1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bbox1']/DIR[@reference-name='data']/BBO[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bbox1']/DIR[@reference-name='data']/BBO[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bbox1']/DIR[@reference-name='data']/BBO[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),

    /**
     * The trend container here is named loop_in_control_trendlog rather than trend_log, so a
     * generic pattern built from the common layout would not reach this block's settings.
     */
    PID("m$bpid",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bpid']/DIR[@reference-name='data']/BPID[@reference-name='structure']/BTRN[@reference-name='loop_in_control_trendlog']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bpid']/DIR[@reference-name='data']/BPID[@reference-name='structure']/BTRN[@reference-name='loop_in_control_trendlog']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bpid']/DIR[@reference-name='data']/BPID[@reference-name='structure']/BTRN[@reference-name='loop_in_control_trendlog']/BOOL[@reference-name='historical_trending_enable']"),

    /**
     * The constant name and the definition differ ("m$bptax1"), and the structure element is BPTA.
     * Only the definition string takes part in lookups.
     */
    PAI("m$bptax1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bptax1']/DIR[@reference-name='data']/BPTA[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bptax1']/DIR[@reference-name='data']/BPTA[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bptax1']/DIR[@reference-name='data']/BPTA[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    /**
     * As with PAI, the structure element is BPWM and the definition is "m$bpwmx1". Neither matches
     * the constant name.
     */
    PWO("m$bpwmx1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bpwmx1']/DIR[@reference-name='data']/BPWM[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bpwmx1']/DIR[@reference-name='data']/BPWM[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bpwmx1']/DIR[@reference-name='data']/BPWM[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    BSVI("m$bsvi",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsvi']/DIR[@reference-name='data']/BSVI[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsvi']/DIR[@reference-name='data']/BSVI[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsvi']/DIR[@reference-name='data']/BSVI[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    TLO("m$btlox1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$btlox1']/DIR[@reference-name='data']/BTLO[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$btlox1']/DIR[@reference-name='data']/BTLO[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$btlox1']/DIR[@reference-name='data']/BTLO[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    FM("m$bfmx1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bfmx1']/DIR[@reference-name='data']/BFM[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bfmx1']/DIR[@reference-name='data']/BFM[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bfmx1']/DIR[@reference-name='data']/BFM[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    /**
     * The structure element is BLSTAT, while the definition carries an "x1" suffix. Both strings
     * must stay in step with the block's real tree.
     */
    LSTAT("m$lstatx1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$lstatx1']/DIR[@reference-name='data']/BLSTAT[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$lstatx1']/DIR[@reference-name='data']/BLSTAT[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$lstatx1']/DIR[@reference-name='data']/BLSTAT[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    /**
     * An extra BAI level named zone_temp sits between the structure element and the BTRN. The
     * trend therefore belongs to a nested input, not to the structure itself.
     */
    RS("m$rs",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$rs']/DIR[@reference-name='data']/BRS[@reference-name='structure']/BAI[@reference-name='zone_temp']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$rs']/DIR[@reference-name='data']/BRS[@reference-name='structure']/BAI[@reference-name='zone_temp']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$rs']/DIR[@reference-name='data']/BRS[@reference-name='structure']/BAI[@reference-name='zone_temp']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),
    /**
     * Same nested zone_temp BAI layout as RS, under a BRSF structure with its own definition.
     */
    RSF("m$rsf",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$rsf']/DIR[@reference-name='data']/BRSF[@reference-name='structure']/BAI[@reference-name='zone_temp']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$rsf']/DIR[@reference-name='data']/BRSF[@reference-name='structure']/BAI[@reference-name='zone_temp']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$rsf']/DIR[@reference-name='data']/BRSF[@reference-name='structure']/BAI[@reference-name='zone_temp']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),

    /**
     * The structure element BCRANP is unrelated in spelling to the definition "m$ccnapt". Any
     * rename has to follow the real tree and not this constant's name.
     */
    CAP("m$ccnapt",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnapt']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnapt']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnapt']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),

    /**
     * The structure element BCRBINP pairs with the definition "m$ccnbpt". The layout is otherwise
     * the common one with a trend_log container.
     */
    CBP("m$ccnbpt",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnbpt']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnbpt']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnbpt']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),



    /**
     * The trend sits under a nested BAI named flow_input, one level deeper than the common layout.
     */
    BAF("m$baf",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$baf']/DIR[@reference-name='data']/BAF[@reference-name='structure']/BAI[@reference-name='flow_input']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$baf']/DIR[@reference-name='data']/BAF[@reference-name='structure']/BAI[@reference-name='flow_input']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$baf']/DIR[@reference-name='data']/BAF[@reference-name='structure']/BAI[@reference-name='flow_input']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),

    /**
     * The BTRN is itself the structure element, so the leaf settings sit directly below it. There
     * is no trend_log level here, unlike most constants.
     */
    BAT("m$batx1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$batx1']/DIR[@reference-name='data']/BTRN[@reference-name='structure']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$batx1']/DIR[@reference-name='data']/BTRN[@reference-name='structure']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$batx1']/DIR[@reference-name='data']/BTRN[@reference-name='structure']/BOOL[@reference-name='historical_trending_enable']"),
    /**
     * Same flat layout as BAT: the BTRN is the structure and has no trend_log child.
     */
    BDT("m$bdtx1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bdtx1']/DIR[@reference-name='data']/BTRN[@reference-name='structure']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bdtx1']/DIR[@reference-name='data']/BTRN[@reference-name='structure']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bdtx1']/DIR[@reference-name='data']/BTRN[@reference-name='structure']/BOOL[@reference-name='historical_trending_enable']"),
    /**
     * The trend is nested under a BAI named press_input inside a BBYPASS structure.
     */
    BYP("m$byp",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$byp']/DIR[@reference-name='data']/BBYPASS[@reference-name='structure']/BAI[@reference-name='press_input']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$byp']/DIR[@reference-name='data']/BBYPASS[@reference-name='structure']/BAI[@reference-name='press_input']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$byp']/DIR[@reference-name='data']/BBYPASS[@reference-name='structure']/BAI[@reference-name='press_input']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']"),

    /**
     * First of four constants sharing "m$bsptcs". It uses the five-argument constructor with
     * "_cool", so its flag path ends in use_notification_threshold_cool.
     * getTrendObjects("m$bsptcs") returns BSPTCS_COOL, BSPTCS_HEAT, BSPTCS_ZONE, BSPTCS_OCC in
     * this order.
     */
    BSPTCS_COOL("m$bsptcs",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BAV[@reference-name='effective_cool_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BAV[@reference-name='effective_cool_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BAV[@reference-name='effective_cool_setpoint']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']", "_cool"),
    /**
     * The heat setpoint trend is nested under a BAV named effective_heat_setpoint. The "_heat"
     * suffix keeps its flag separate from the cool trend of the same block.
     */
    BSPTCS_HEAT("m$bsptcs",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BAV[@reference-name='effective_heat_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BAV[@reference-name='effective_heat_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BAV[@reference-name='effective_heat_setpoint']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']", "_heat"),
    /**
     * This trend container is zone_temp_trend_log, a BTRN directly under the structure with no BAV
     * level. Its flag suffix is "_zone".
     */
    BSPTCS_ZONE("m$bsptcs",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BTRN[@reference-name='zone_temp_trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BTRN[@reference-name='zone_temp_trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BTRN[@reference-name='zone_temp_trend_log']/BOOL[@reference-name='historical_trending_enable']", "_zone"),
    /**
     * Occupancy trend container occ_status_trend_log, also directly under the structure. The
     * suffix "_occ" gives a flag path ending in use_notification_threshold_occ.
     */
    BSPTCS_OCC("m$bsptcs",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BTRN[@reference-name='occ_status_trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BTRN[@reference-name='occ_status_trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bsptcs']/DIR[@reference-name='data']/BSPTCS[@reference-name='structure']/BTRN[@reference-name='occ_status_trend_log']/BOOL[@reference-name='historical_trending_enable']", "_occ"),

    /**
     * Repeats the four-trend set of BSPTCS for the definition "m$ccnsptcs" and a CCNSPTCS
     * structure. The suffixes are the same, so its flag paths are identical in text to the BSPTCS
     * ones.
     */
    CCNSPTCS_COOL("m$ccnsptcs",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BAV[@reference-name='effective_cool_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BAV[@reference-name='effective_cool_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BAV[@reference-name='effective_cool_setpoint']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']", "_cool"),
    /**
     * Heat setpoint trend for "m$ccnsptcs". Its flag path equals BSPTCS_HEAT's, because the flag
     * path depends only on the suffix.
     */
    CCNSPTCS_HEAT("m$ccnsptcs",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BAV[@reference-name='effective_heat_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BAV[@reference-name='effective_heat_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BAV[@reference-name='effective_heat_setpoint']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']", "_heat"),
    /**
     * Zone temperature trend for "m$ccnsptcs", using the zone_temp_trend_log container and the
     * "_zone" flag.
     */
    CCNSPTCS_ZONE("m$ccnsptcs",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BTRN[@reference-name='zone_temp_trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BTRN[@reference-name='zone_temp_trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BTRN[@reference-name='zone_temp_trend_log']/BOOL[@reference-name='historical_trending_enable']", "_zone"),
    /**
     * Occupancy trend for "m$ccnsptcs", using occ_status_trend_log and the "_occ" flag.
     */
    CCNSPTCS_OCC("m$ccnsptcs",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BTRN[@reference-name='occ_status_trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BTRN[@reference-name='occ_status_trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$ccnsptcs']/DIR[@reference-name='data']/CCNSPTCS[@reference-name='structure']/BTRN[@reference-name='occ_status_trend_log']/BOOL[@reference-name='historical_trending_enable']", "_occ"),

    /**
     * Third block with the same cool, heat, zone and occupancy split, here for "m$bspt" with a
     * BSPT structure. A lookup returns these four in declaration order.
     */
    BSPT_COOL("m$bspt",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BAV[@reference-name='effective_cool_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BAV[@reference-name='effective_cool_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BAV[@reference-name='effective_cool_setpoint']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']", "_cool"),
    /**
     * Heat setpoint trend under effective_heat_setpoint for "m$bspt", with the "_heat" flag
     * suffix.
     */
    BSPT_HEAT("m$bspt",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BAV[@reference-name='effective_heat_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BAV[@reference-name='effective_heat_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BAV[@reference-name='effective_heat_setpoint']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']", "_heat"),
    /**
     * Zone temperature trend for "m$bspt". The container is a BTRN directly under the structure.
     */
    BSPT_ZONE("m$bspt",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BTRN[@reference-name='zone_temp_trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BTRN[@reference-name='zone_temp_trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BTRN[@reference-name='zone_temp_trend_log']/BOOL[@reference-name='historical_trending_enable']", "_zone"),
    /**
     * Occupancy trend for "m$bspt", with the "_occ" flag suffix.
     */
    BSPT_OCC("m$bspt",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BTRN[@reference-name='occ_status_trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BTRN[@reference-name='occ_status_trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$bspt']/DIR[@reference-name='data']/BSPT[@reference-name='structure']/BTRN[@reference-name='occ_status_trend_log']/BOOL[@reference-name='historical_trending_enable']", "_occ"),


    /**
     * First of four "m$flowx1" trends, each under a different child of the BAIRFLOW structure.
     * This one's container is named flow_input_trend, not trend_log, and its suffix "_input" gives
     * the flag use_notification_threshold_input.
     */
    FLOW_INPT("m$flowx1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BAI[@reference-name='flow_input']/BTRN[@reference-name='flow_input_trend']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BAI[@reference-name='flow_input']/BTRN[@reference-name='flow_input_trend']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BAI[@reference-name='flow_input']/BTRN[@reference-name='flow_input_trend']/BOOL[@reference-name='historical_trending_enable']", "_input"),
    /**
     * Setpoint trend under a BAO named flow_setpoint. The "_setpoint" suffix keeps its flag
     * distinct from the other flow trends.
     */
    FLOW_STPT("m$flowx1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BAO[@reference-name='flow_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BAO[@reference-name='flow_setpoint']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BAO[@reference-name='flow_setpoint']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']", "_setpoint"),
    /**
     * Fan trend under a BBO named fan_control, with the "_fan" flag suffix.
     */
    FLOW_FAN("m$flowx1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BBO[@reference-name='fan_control']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BBO[@reference-name='fan_control']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BBO[@reference-name='fan_control']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']", "_fan"),
    /**
     * Damper trend under a BAV named damper_cycle_count. It is the last constant, so it comes last
     * in any "m$flowx1" lookup.
     */
    FLOW_DAMP("m$flowx1",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BAV[@reference-name='damper_cycle_count']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='buffer_size']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BAV[@reference-name='damper_cycle_count']/BTRN[@reference-name='trend_log']/ULONG[@reference-name='notification_threshold']",
            "DIR[@reference-name='core']/BLKD[@reference-name='m$flowx1']/DIR[@reference-name='data']/BAIRFLOW[@reference-name='structure']/BAV[@reference-name='damper_cycle_count']/BTRN[@reference-name='trend_log']/BOOL[@reference-name='historical_trending_enable']", "_damper")

;

    /**
     * Public text form of a true boolean value.
     */
    public static final String TRIGGER_VALUE = "true";
    private static final String USE_NOTIFICATION_VALUE = "use_notification_threshold";

    /**
     * The block definition this trend belongs to, used as the exact, case-sensitive key in
     * getTrendObjects. It is not unique: up to four constants share one value.
     */
    private String definition;
    /**
     * Path to the ULONG buffer_size leaf of this trend, addressed through its "value" attribute.
     */
    private Path bufferSize;
    /**
     * Path to the ULONG notification_threshold leaf, addressed through "value".
     */
    private Path notificationThreshold;
    /**
     * Unlike the other paths, this flag lives under the logic-builder directory and not in the
     * block's core tree. Every constant built with the four-argument constructor gets the same
     * path text.
     */
    private Path useNotificationThreshold;
    /**
     * Path to the BOOL historical_trending_enable leaf, the third path string of each constant,
     * addressed through "value".
     */
    private Path logEnabled;

    /**
     * Used by single-trend blocks. Argument order matters: the second, third and fourth strings
     * become the buffer-size, threshold and enable paths, so swapping two strings in a constant
     * silently swaps the settings. The flag path is not taken as an argument.
     */
    TrendObject(final String definition, final String bufferSize, final String notificationThreshold, final String logEnabled) {
        this.definition = definition;
        // Each path string is wrapped once, at enum initialisation, and the same Path object is
        // handed out for the life of the program.
        this.bufferSize = new PathInstance(bufferSize, "value");
        this.notificationThreshold = new PathInstance(notificationThreshold, "value");
        this.useNotificationThreshold = new PathInstance("DIR[@reference-name='logic-builder']/BOOL[@reference-name='use_notification_threshold']", "value");
        this.logEnabled = new PathInstance(logEnabled, "value");
    }

    // The suffix selects a per-trend use_notification_threshold flag for blocks with several trends
    TrendObject(final String definition, final String bufferSize, final String notificationThreshold, final String logEnabled, final String useNotificationThresholdSuffix) {
        // Same wiring as the four-argument form. Only the flag path differs.
        this.definition = definition;
        this.bufferSize = new PathInstance(bufferSize, "value");
        this.notificationThreshold = new PathInstance(notificationThreshold, "value");
        // The suffix is spliced inside the quoted reference-name. With "_heat" the path becomes
        // DIR[@reference-name='logic-builder']/BOOL[@reference-name='use_notification_threshold_heat'].
        // A suffix containing a single quote would end the quoted name early.
        this.useNotificationThreshold = new PathInstance("DIR[@reference-name='logic-builder']/BOOL[@reference-name='use_notification_threshold" + useNotificationThresholdSuffix + "']", "value");
        this.logEnabled = new PathInstance(logEnabled, "value");
    }

    /**
     * Returns the definition used for matching. Several constants return equal strings.
     */
    public String getDefinition() {
        return definition;
    }

    /**
     * Returns the shared Path built in the constructor. Callers on any constant always get that
     * same instance.
     */
    public Path getBufferSize() {
        return bufferSize;
    }

    /**
     * Returns the shared threshold Path, set once at construction.
     */
    public Path getNotificationThreshold() {
        return notificationThreshold;
    }

    /**
     * For suffixed constants this points at a per-trend flag. For the others it points at the one
     * shared logic-builder flag, so two such constants give paths with equal text.
     */
    public Path getUseNotificationThreshold() {
        return useNotificationThreshold;
    }

    /**
     * Returns the Path to historical_trending_enable, set from the last path argument.
     */
    public Path getLogEnabled() {
        return logEnabled;
    }

    /**
     * Returns every constant whose definition equals the argument, in declaration order. For
     * example, "m$flowx1" gives FLOW_INPT, FLOW_STPT, FLOW_FAN and FLOW_DAMP, and "m$baix1" gives
     * only BAI. An unknown or null argument gives an empty list, because String.equals returns
     * false for null and every constant holds a non-null literal.
     */
    public static List<TrendObject> getTrendObjects(final String definition) {
        // A new ArrayList on each call, so callers may change their copy without touching other
        // callers or the enum.
        final List<TrendObject> trends = new ArrayList<>();
        // values() yields constants in declaration order, which fixes the order of the result. The
        // scan is linear over all constants on every call.
        for (final TrendObject trendMicroblock : TrendObject.values()) {
            // The comparison is called on the stored definition, so a null argument does not throw
            // here.
            if (trendMicroblock.definition.equals(definition)) {
                trends.add(trendMicroblock);
            }
        }
        // An empty list, not null, when nothing matches.
        return trends;
    }

    /**
     * True when at least one constant has this definition, and false for an unknown or null
     * string. Blocks such as "m$bspt" count once, even though four constants match.
     */
    public static boolean isTrendMicroblock(final String definition){
        // This builds the full match list just to test it for emptiness, so it costs the same
        // linear scan as getTrendObjects.
        return !getTrendObjects(definition).isEmpty();
    }
}
