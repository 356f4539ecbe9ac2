/*
 * Builds fixed tables of property writes for a set of microblock tags and hands them to the caller
 * through the Interaction callbacks while the object is being constructed. For each tag,
 * createAssociationMap creates a MappedValuePropertyAssociation that watches one tag path. The add
 * helpers then attach links under trigger keys; each key is the decimal string of an int, and each
 * link writes one string value to one property path. Every table except ASVI and BSVI uses
 * RnetEnabledPropertyAssociationLink, which writes only while a chosen enable property reads
 * exactly "true". Where an enable path is given, a WrappedPropertyAssociation re-applies the map
 * when that enable property becomes "true". The MSVP links also set two MSVP flag properties for
 * triggers 600 and 601, and then notify the state-text field.
 */
package com.callazo.logicbuilder.foundation.microblock;

import com.callazo.green.toolscommon.utility.foundation.BACnetEngineeringUnits;
import com.callazo.logicbuilder.foundation.CompoundMemento;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedField;
import com.callazo.logicbuilder.foundation.displayedfields.PropertyDisplayedField;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no state beyond the Interaction, and all of its work happens in the constructor. Each new
 * instance therefore builds a fresh set of association objects and registers them with the
 * Interaction it is given. Every table method follows the same pattern: create and register a map
 * for one tag, then add links per trigger value. The trigger value is the decimal string form of
 * an int; for example, 1024 becomes "1024".
 */
public class HardCodedPropertyAssociations {

    /**
     * Receives what the constructor builds. Both methods are called from inside the constructor,
     * so an implementation must accept calls before the HardCodedPropertyAssociations instance has
     * been returned to its creator.
     */
    public interface Interaction {
        /**
         * Receives each tag's map as soon as it is created, before any links exist. Links are
         * added to that same object afterwards, so a receiver that keeps the reference sees the
         * full table once construction ends.
         */
        void addMappedValuePropertyAssociation(String tag, MappedValuePropertyAssociation mappedValuePropertyAssociation);

        /**
         * Called only for tags that have an enable path, passing a WrappedPropertyAssociation
         * around that tag's map. It is called right after addMappedValuePropertyAssociation for
         * the same tag. The ASVI and BSVI tables never reach it.
         */
        void addOtherPropertyAssociation(String tag, PropertyAssociation propertyAssociation);
    }

    /**
     * Shared enable flag. The AVS, BVS, MSVS, AVP and CAP tables use it both as the wrapper
     * trigger and as the gate on each link. BVP, MSVP and CBP read their own sensornet_enable
     * paths inside their embedded blocks instead.
     */
    private static final Path ENABLE_RNET_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/BOOL[@reference-name='enable-rnet']", "value");

    // Microblock definitions that the associations are registered for.
    private static final String AVP = "m$bavpx1";
    /**
     * Each tag string goes unchanged to the Interaction as the key for one table. Some of these
     * strings also appear as block names inside the path literals below, but those paths spell the
     * text out rather than using the constants. Changing a constant therefore does not change any
     * path.
     */
    private static final String ASVI = "m$asvi";
    private static final String M_BAVSX1 = "m$bavsx1";
    private static final String M_CCNAPT = "m$ccnapt";
    private static final String M_BBVSX1 = "m$bbvsx1";
    private static final String M_CCNBPT = "m$ccnbpt";
    private static final String M_BSVI = "m$bsvi";
    private static final String M_BMSVSX1 = "m$bmsvsx1";
    private static final String M_BBVPX1 = "m$bbvpx1";
    private static final String M_BMSVPX1 = "m$bmsvpx1";

    /**
     * Written as an integer string to the cs_disp_resolution ENUM properties. Every call that
     * passes 125 also passes 0.01 as its increment or display resolution. Calls that pass 127 pair
     * it with 0.1, 0.5 or 1.0, so the enum value is chosen per row and is not derived from the
     * float.
     */
    private static final int ONE_POINT_0_RNET_DISPLAY_RESOLUTION = 127;
    private static final int POINT_01_RNET_DISPLAY_RESOLUTION = 125;
    /**
     * Passed as the information-screen flag on every AVS row and every CAP status row, so each of
     * those rows writes "true" to std_menu_info.
     */
    private static final boolean MAIN_INFORMATION_SCREEN = true;

    /**
     * Short aliases for the BVSValues constants, shared by the BVS and CBP status tables. Both
     * tables pass the same three screen flags for each trigger.
     */
    private static final boolean BVS_DIAG_SCREEN_ON = BVSValues.DIAG_SCREEN_ON;
    private static final boolean BVS_DIAG_SCREEN_OFF = BVSValues.DIAG_SCREEN_OFF;
    private static final boolean BVS_ALARM_SCREEN_ON = BVSValues.ALARM_SCREEN_ON;
    private static final boolean BVS_ALARM_SCREEN_OFF = BVSValues.ALARM_SCREEN_OFF;
    private static final boolean BVS_MAINT_SCREEN_ON = BVSValues.MAINT_SCREEN_ON;
    private static final boolean BVS_MAINT_SCREEN_OFF = BVSValues.MAINT_SCREEN_OFF;
    /**
     * Texts written to cs_active_text by the BVS and CBP status rows from 1024 upward. Rows 100 to
     * 121 pass null instead and write no text.
     */
    private static final String BVS_FAULT = BVSValues.FAULT;
    private static final String BVS_ALERT = BVSValues.ALERT;
    private static final String BVS_SENSOR = BVSValues.SENSOR;

    /**
     * Set once in the constructor and used only by createAssociationMap. It must be assigned
     * before initialize runs, because every table method reaches the Interaction through it.
     */
    private Interaction interaction;

    /**
     * Builds and registers every table at once; there is no separate start call. If interaction is
     * null, the first createAssociationMap call throws NullPointerException when it dereferences
     * the field.
     */
    public HardCodedPropertyAssociations(Interaction interaction) {
        this.interaction = interaction;

        // Must run after the field assignment above, because each table builder calls through
        // this.interaction.
        initialize();
    }

    /**
     * Calls the ten table builders in a fixed order. The Interaction therefore receives tags in
     * this sequence: ASVI, BSVI, AVS, BVS, MSVS, AVP, BVP, MSVP, CAP and CBP. Each tag is
     * registered by exactly one builder, so no tag is registered twice by different tables.
     */
    private void initialize() {
        // Add property associations that are embedded within the microblock core widget.

        addASVI();
        // Like ASVI, BSVI is registered without an enable path. Its map is not wrapped, and its
        // links write whatever any rnet flag holds.
        addBSVI();

        // Add property associations that are embedded within the rnet container and therefore
        // are included as wrapped property associations.

        addAVS();
        addBVS();
        addMSVS();
        addAVP();
        addBVP();
        addMSVP();
        // CAP reuses the shared ENABLE_RNET_PATH, while CBP, called next, is gated by its own
        // sensornet_enable path.
        addCAP();
        addCBP();
    }

    /**
     * The AVP map watches the tag inside the embedded m$avpcs block. The default value and units
     * it writes live in the core m$bavpx1 block, so one tag change updates properties in both
     * places.
     */
    private static final Path AVP_TAG_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avpcs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/ENUM[@reference-name='tagged_data_type']", "value");
    private static final Path AVP_MIN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avpcs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/REAL[@reference-name='cs_minimumvalue']", "value");
    private static final Path AVP_MAX_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avpcs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/REAL[@reference-name='cs_maximumvalue']", "value");
    private static final Path AVP_EDIT_INCREMENT_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avpcs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/REAL[@reference-name='cs_editincrement']", "value");
    /**
     * Unlike the other AVP targets, this path points into core rather than the rnet embedded
     * block. Its link is still gated by ENABLE_RNET_PATH, like every AVP link.
     */
    private static final Path AVP_DEFAULT_VALUE_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bavpx1']/DIR[@reference-name='data']/BAV[@reference-name='structure']/REAL[@reference-name='relinquish_default']", "value");
    private static final Path AVP_UNITS_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bavpx1']/DIR[@reference-name='data']/BAV[@reference-name='structure']/ENUM[@reference-name='units']", "value");
    private static final Path AVP_DISPLAY_RESOLUTION_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avpcs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/ENUM[@reference-name='cs_disp_resolution']", "value");

    /**
     * Registers the AVP table, using ENABLE_RNET_PATH both as the wrapper trigger and as the gate
     * on every link. Triggers run from 406 to 422 but skip 415, so no key "415" is added to this
     * map. Each row passes its values in this order: trigger, rnet display resolution, edit
     * increment, units, default, min, max.
     */
    private void addAVP() {
        MappedValuePropertyAssociation mappedValuePropertyAssociation = createAssociationMap(AVP, AVP_TAG_PATH, ENABLE_RNET_PATH);

        // Trigger 406 produces six links under the key "406". They write "127" to
        // cs_disp_resolution, "1.0" to cs_editincrement, the humidity units code as a decimal
        // string, and "50.0" to relinquish_default. They then write "30.0" and "70.0" to the
        // minimum and maximum.
        addAVP(mappedValuePropertyAssociation, 406, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.percent_relative_humidity.getValue(), (float) 50.0, (float) 30.0, (float) 70.0);
        addAVP(mappedValuePropertyAssociation, 407, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.percent_relative_humidity.getValue(), (float) 90.0, (float) 30.0, (float) 70.0);
        addAVP(mappedValuePropertyAssociation, 408, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.parts_per_million.getValue(), (float) 800, (float) 300, (float) 2000);
        addAVP(mappedValuePropertyAssociation, 409, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.parts_per_million.getValue(), (float) 1200, (float) 300, (float) 2000);
        addAVP(mappedValuePropertyAssociation, 410, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.percent.getValue(), (float) 20, (float) 0, (float) 100);
        // The only AVP row with a 0.01 increment, and the only one passing the 125 enum.
        addAVP(mappedValuePropertyAssociation, 411, POINT_01_RNET_DISPLAY_RESOLUTION, (float) 0.01, BACnetEngineeringUnits.inches_of_water.getValue(), (float) 1.0, (float) 0.5, (float) 2.0);
        addAVP(mappedValuePropertyAssociation, 412, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.degrees_Fahrenheit.getValue(), (float) 45, (float) 35, (float) 65);
        addAVP(mappedValuePropertyAssociation, 413, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.degrees_Fahrenheit.getValue(), (float) 65, (float) 45, (float) 75);
        addAVP(mappedValuePropertyAssociation, 414, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.degrees_Fahrenheit.getValue(), (float) 60, (float) 40, (float) 70);
        addAVP(mappedValuePropertyAssociation, 416, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.no_units.getValue(), (float) 200, (float) 0, (float) 3000);
        addAVP(mappedValuePropertyAssociation, 417, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.no_units.getValue(), (float) 800, (float) 300, (float) 2000);
        addAVP(mappedValuePropertyAssociation, 418, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.no_units.getValue(), (float) 1200, (float) 300, (float) 2000);
        addAVP(mappedValuePropertyAssociation, 419, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.degrees_Fahrenheit.getValue(), (float) 55, (float) 45, (float) 120);
        // Row 420 uses the five-argument overload, so no link under "420" writes cs_minimumvalue
        // or cs_maximumvalue.
        addAVP(mappedValuePropertyAssociation, 420, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.degrees_Fahrenheit.getValue(), (float) 3);
        addAVP(mappedValuePropertyAssociation, 421, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.cubic_feet_per_minute.getValue(), (float) 200, (float) 0, (float) 3000);
        // Rows 421 and 422 carry identical values. Each still needs its own call, because links
        // are keyed by the exact trigger string.
        addAVP(mappedValuePropertyAssociation, 422, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1.0, BACnetEngineeringUnits.cubic_feet_per_minute.getValue(), (float) 200, (float) 0, (float) 3000);
    }

    /**
     * The seven-argument form first delegates the four shared links to the five-argument overload,
     * then appends min and max. Under each key, the range links therefore come after the
     * default-value link.
     */
    private void addAVP(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                        int triggerValue, int rnetDisplayResolution, float editIncrement, int units, float defaultValue,
                        float min, float max) {

        addAVP(mappedValuePropertyAssociation, triggerValue, rnetDisplayResolution, editIncrement, units, defaultValue);

        // Recomputed here rather than passed in. It is built from the same int with the same
        // method, so all six links for a row land under one key.
        final String avpTriggerValue = Integer.toString(triggerValue);

        // Float.toString always keeps a decimal point, so 30 becomes "30.0" and 0.5 becomes "0.5".
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, AVP_MIN_PATH, Float.toString(min)));
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, AVP_MAX_PATH, Float.toString(max)));
    }

    /**
     * Adds the four links shared by every AVP row. Each link carries ENABLE_RNET_PATH, so when it
     * is applied it reads that flag and writes nothing unless the flag equals "true".
     */
    private void addAVP(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                        int triggerValue, int rnetDisplayResolution, float editIncrement, int units, float defaultValue) {

        final String avpTriggerValue = Integer.toString(triggerValue);

        // The display-resolution enum is written as its integer string; for example, 127 becomes
        // "127".
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, AVP_DISPLAY_RESOLUTION_PATH, Integer.toString(rnetDisplayResolution)));
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, AVP_EDIT_INCREMENT_PATH, Float.toString(editIncrement)));
        // Units are written as the integer returned by BACnetEngineeringUnits getValue, turned
        // into a decimal string.
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, AVP_UNITS_PATH, Integer.toString(units)));
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, AVP_DEFAULT_VALUE_PATH, Float.toString(defaultValue)));
    }

    /**
     * Every ASVI path, the tag included, sits in the core m$asvi block. None is inside the rnet
     * container, and this tag is registered without an enable path.
     */
    private static final Path ASVI_TAG_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$asvi']/DIR[@reference-name='data']/ASVI[@reference-name='structure']/ENUM[@reference-name='tagged_data_type']", "value");
    private static final Path ASVI_UNITS_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$asvi']/DIR[@reference-name='data']/ASVI[@reference-name='structure']/INT[@reference-name='units']", "value");
    /**
     * A single bit inside the std_menu_flags set, written as "true" or "false".
     */
    private static final Path ASVI_HOME_SCREEN_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$asvi']/DIR[@reference-name='data']/ASVI[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_home']", "value");
    private static final Path ASVI_DEFAULT_VALUE_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$asvi']/DIR[@reference-name='data']/ASVI[@reference-name='structure']/REAL[@reference-name='default_value']", "value");
    private static final Path ASVI_INPUT_RESOLUTION_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$asvi']/DIR[@reference-name='data']/ASVI[@reference-name='structure']/REAL[@reference-name='resolution']", "value");
    private static final Path ASVI_COV_INCREMENT_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$asvi']/DIR[@reference-name='data']/ASVI[@reference-name='structure']/REAL[@reference-name='covincrement']", "value");

    /**
     * Registers the ASVI table with no enable path. createAssociationMap therefore adds no
     * wrapper, and these links come from the map's own path-and-value overload. Triggers run from
     * 1 to 11 with no gaps, and only trigger 1 turns the home-screen bit on.
     */
    private void addASVI() {

        MappedValuePropertyAssociation mappedValuePropertyAssociation = createAssociationMap(ASVI, ASVI_TAG_PATH, null);

        // The arguments here come in the order units, default, COV increment, home screen, input
        // resolution, which is not the order the overload writes them. For row 1 the links are
        // written as: units code, "true", "72.0", "0.1" for COV increment, and "0.1" for input
        // resolution.
        addASVI(mappedValuePropertyAssociation, 1, BACnetEngineeringUnits.degrees_Fahrenheit.getValue(), (float) 72.0, (float) 0.1, true, (float) 0.1);
        addASVI(mappedValuePropertyAssociation, 2, BACnetEngineeringUnits.percent_relative_humidity.getValue(), (float) 50.0, (float) 1, false, (float) 1);
        // Rows 3 and 4 carry identical values, as do rows 5 and 6 and rows 8 and 9. Each row is
        // still listed, because every trigger string needs its own key.
        addASVI(mappedValuePropertyAssociation, 3, BACnetEngineeringUnits.parts_per_million.getValue(), (float) 500, (float) 10, false, (float) 1);
        addASVI(mappedValuePropertyAssociation, 4, BACnetEngineeringUnits.parts_per_million.getValue(), (float) 500, (float) 10, false, (float) 1);
        addASVI(mappedValuePropertyAssociation, 5, BACnetEngineeringUnits.percent.getValue(), (float) 0, (float) 1, false, (float) 1);
        addASVI(mappedValuePropertyAssociation, 6, BACnetEngineeringUnits.percent.getValue(), (float) 0, (float) 1, false, (float) 1);
        // Here 50 is the COV increment, not the input resolution. Input resolution is 1 for every
        // row after row 1.
        addASVI(mappedValuePropertyAssociation, 7, BACnetEngineeringUnits.luxes.getValue(), (float) 0, (float) 50, false, (float) 1);
        addASVI(mappedValuePropertyAssociation, 8, BACnetEngineeringUnits.micrograms_per_cubic_meter.getValue(), (float) 0, (float) 10, false, (float) 1);
        addASVI(mappedValuePropertyAssociation, 9, BACnetEngineeringUnits.micrograms_per_cubic_meter.getValue(), (float) 0, (float) 10, false, (float) 1);
        addASVI(mappedValuePropertyAssociation, 10, BACnetEngineeringUnits.micrograms_per_cubic_meter.getValue(), (float) 0, (float) 50, false, (float) 1);
        addASVI(mappedValuePropertyAssociation, 11, BACnetEngineeringUnits.parts_per_billion.getValue(), (float) 0, (float) 250, false, (float) 1);
    }

    /**
     * Creates one map keyed on the value at triggerValuePath and registers it under tag. If
     * enablePath is non-null, it also registers a wrapper that re-applies the map when enablePath
     * becomes "true". With a null enablePath, only the first registration happens. The map is
     * returned so the caller can add its links after registration.
     */
    private MappedValuePropertyAssociation createAssociationMap(String tag, Path triggerValuePath, @Nullable Path enablePath) {

        // The map watches the tag path. The keys the add helpers use are the values that path can
        // hold, such as "300" for an AVS row.
        final MappedValuePropertyAssociation mappedValuePropertyAssociation = new MappedValuePropertyAssociation(triggerValuePath);
        // Registered while still empty; the caller fills it afterwards.
        interaction.addMappedValuePropertyAssociation(tag, mappedValuePropertyAssociation);

        if (enablePath != null) {
            // The trigger is the literal "true", compared with equals. A value such as "TRUE" or
            // "1" at the enable path does not fire the wrapper.
            WrappedPropertyAssociation wrappedPropertyAssociation = new WrappedPropertyAssociation(enablePath, "true", mappedValuePropertyAssociation);
            // Registered under the same tag as the map, so a tag with an enable path gets two
            // registrations. The wrapper holds the same map object, so links added later are seen
            // through both.
            interaction.addOtherPropertyAssociation(tag, wrappedPropertyAssociation);
        }

        // Returned after every registration has finished, so adding links from here on changes an
        // object the Interaction already holds.
        return mappedValuePropertyAssociation;
    }

    /**
     * Uses the map's own path-and-value overload rather than an
     * RnetEnabledPropertyAssociationLink, so none of these writes depends on an rnet flag. The
     * last argument is false for every link except the COV increment.
     */
    private void addASVI(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                         int triggerValue, int units, float defaultValue, float covIncrement, boolean homeScreenEnabled, float inputResolution) {

        final String avpTriggerValue = Integer.toString(triggerValue);

        // Writes the units code as a decimal string, taken from the BACnetEngineeringUnits entry
        // passed in.
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, ASVI_UNITS_PATH, Integer.toString(units), false);
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, ASVI_HOME_SCREEN_PATH, Boolean.toString(homeScreenEnabled), false);
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, ASVI_DEFAULT_VALUE_PATH, Float.toString(defaultValue), false);
        // The only ASVI link that passes true as the final argument.
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, ASVI_COV_INCREMENT_PATH, Float.toString(covIncrement), true);
        mappedValuePropertyAssociation.addAssociation(avpTriggerValue, ASVI_INPUT_RESOLUTION_PATH, Float.toString(inputResolution), false);
    }

    /**
     * The AVS tag is read from the embedded m$avscs block, while units and display resolution are
     * written into the core m$bavsx1 block.
     */
    private static final Path AVS_TAG_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avscs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/ENUM[@reference-name='tagged_data_type']", "value");
    private static final Path AVS_UNITS_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bavsx1']/DIR[@reference-name='data']/BAV[@reference-name='structure']/ENUM[@reference-name='units']", "value");
    /**
     * Targets the display-resolution attribute of present_value rather than its value attribute.
     * Writing through this path leaves the present value itself untouched.
     */
    private static final Path AVS_DISPLAY_RESOLUTION = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bavsx1']/DIR[@reference-name='data']/BAV[@reference-name='structure']/REAL[@reference-name='present_value']", "display-resolution");
    private static final Path AVS_RNET_DISPLAY_RESOLUTION = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avscs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/ENUM[@reference-name='cs_disp_resolution']", "value");
    private static final Path AVS_INFORMATION_SCREEN = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$avscs']/DIR[@reference-name='data']/BAV[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_info']", "value");

    /**
     * Registers the AVS table: 35 consecutive triggers from 300 to 334 with no gaps. Each row
     * writes four values, all gated by ENABLE_RNET_PATH: the core display resolution, the rnet
     * display-resolution enum, the units and the information-screen bit.
     */
    private void addAVS() {

        MappedValuePropertyAssociation mappedValuePropertyAssociation = createAssociationMap(M_BAVSX1, AVS_TAG_PATH, ENABLE_RNET_PATH);

        // Row 300 writes "0.1" to the display-resolution attribute, "127" to cs_disp_resolution,
        // the Fahrenheit units code, and "true" to std_menu_info.
        addAVS(mappedValuePropertyAssociation, 300, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.degrees_Fahrenheit.getValue());
        addAVS(mappedValuePropertyAssociation, 301, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent_relative_humidity.getValue());
        addAVS(mappedValuePropertyAssociation, 302, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.parts_per_million.getValue());
        addAVS(mappedValuePropertyAssociation, 303, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.degrees_Fahrenheit.getValue());
        addAVS(mappedValuePropertyAssociation, 304, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.degrees_Fahrenheit.getValue());
        addAVS(mappedValuePropertyAssociation, 305, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.degrees_Fahrenheit.getValue());
        addAVS(mappedValuePropertyAssociation, 306, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.degrees_Fahrenheit.getValue());
        addAVS(mappedValuePropertyAssociation, 307, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.degrees_Fahrenheit.getValue());
        addAVS(mappedValuePropertyAssociation, 308, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.cubic_feet_per_minute.getValue());
        addAVS(mappedValuePropertyAssociation, 309, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent.getValue());
        addAVS(mappedValuePropertyAssociation, 310, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.no_units.getValue());
        addAVS(mappedValuePropertyAssociation, 311, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.no_units.getValue());
        addAVS(mappedValuePropertyAssociation, 312, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent.getValue());
        addAVS(mappedValuePropertyAssociation, 313, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent.getValue());
        addAVS(mappedValuePropertyAssociation, 314, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent.getValue());
        addAVS(mappedValuePropertyAssociation, 315, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent.getValue());
        addAVS(mappedValuePropertyAssociation, 316, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent_relative_humidity.getValue());
        addAVS(mappedValuePropertyAssociation, 317, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent_relative_humidity.getValue());
        addAVS(mappedValuePropertyAssociation, 318, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.degrees_Fahrenheit.getValue());
        addAVS(mappedValuePropertyAssociation, 319, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.degrees_Fahrenheit.getValue());
        // Rows 320 to 322 are the only AVS rows that use 0.01 and enum 125. All other rows use 127
        // with 0.1, 0.5 or 1.
        addAVS(mappedValuePropertyAssociation, 320, (float) 0.01, POINT_01_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.inches_of_water.getValue());
        addAVS(mappedValuePropertyAssociation, 321, (float) 0.01, POINT_01_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.inches_of_water.getValue());
        addAVS(mappedValuePropertyAssociation, 322, (float) 0.01, POINT_01_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.inches_of_water.getValue());
        addAVS(mappedValuePropertyAssociation, 323, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent.getValue());
        addAVS(mappedValuePropertyAssociation, 324, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent.getValue());
        addAVS(mappedValuePropertyAssociation, 325, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent.getValue());
        addAVS(mappedValuePropertyAssociation, 326, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent.getValue());
        addAVS(mappedValuePropertyAssociation, 327, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.percent.getValue());
        addAVS(mappedValuePropertyAssociation, 328, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.no_units.getValue());
        addAVS(mappedValuePropertyAssociation, 329, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.no_units.getValue());
        addAVS(mappedValuePropertyAssociation, 330, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.no_units.getValue());
        addAVS(mappedValuePropertyAssociation, 331, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.cubic_feet_per_minute.getValue());
        addAVS(mappedValuePropertyAssociation, 332, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.cubic_feet_per_minute.getValue());
        addAVS(mappedValuePropertyAssociation, 333, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.cubic_feet_per_minute.getValue());
        addAVS(mappedValuePropertyAssociation, 334, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN, BACnetEngineeringUnits.cubic_feet_per_minute.getValue());
    }

    /**
     * Adds four links per trigger. Unlike AVP, AVS writes no default value, no range and no edit
     * increment.
     */
    private void addAVS(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                        int triggerValue, float displayResolution, int rnetDisplayResolution, boolean infoScreen, int units) {

        final String avsTriggerValue = Integer.toString(triggerValue);

        // The float goes to the core attribute and the integer enum goes to the embedded copy on
        // the next line. Both are written for every row.
        mappedValuePropertyAssociation.addAssociation(avsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, AVS_DISPLAY_RESOLUTION, Float.toString(displayResolution)));
        mappedValuePropertyAssociation.addAssociation(avsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, AVS_RNET_DISPLAY_RESOLUTION, Integer.toString(rnetDisplayResolution)));
        mappedValuePropertyAssociation.addAssociation(avsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, AVS_UNITS_PATH, Integer.toString(units)));
        mappedValuePropertyAssociation.addAssociation(avsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, AVS_INFORMATION_SCREEN, Boolean.toString(infoScreen)));
    }

    /**
     * CAP's tag and rnet fields live in the embedded m$ccnapcs block. Its display resolution and
     * default value are written into the core m$ccnapt block.
     */
    private static final Path CAP_TAG_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnapcs']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/ENUM[@reference-name='tagged_data_type']", "value");
    private static final Path CAP_DISPLAY_RESOLUTION = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$ccnapt']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/REAL[@reference-name='present_value']", "display-resolution");
    private static final Path CAP_RNET_DISPLAY_RESOLUTION = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnapcs']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/ENUM[@reference-name='cs_disp_resolution']", "value");
    private static final Path CAP_INFORMATION_SCREEN = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnapcs']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_info']", "value");
    private static final Path CAP_MIN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnapcs']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/REAL[@reference-name='cs_minimumvalue']", "value");
    private static final Path CAP_MAX_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnapcs']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/REAL[@reference-name='cs_maximumvalue']", "value");
    private static final Path CAP_EDIT_INCREMENT_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnapcs']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/REAL[@reference-name='cs_editincrement']", "value");
    private static final Path CAP_DEFAULT_VALUE_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$ccnapt']/DIR[@reference-name='data']/BCRANP[@reference-name='structure']/REAL[@reference-name='default_value']", "value");

    /**
     * Registers one map holding two separate trigger ranges: status rows from 300 to 334, and
     * parameter rows from 406 to 422 without 415. Because the ranges do not overlap, each key gets
     * either the status links or the parameter links, never both. The values mirror the AVS and
     * AVP tables, but no units are written here.
     */
    private void addCAP() {

        MappedValuePropertyAssociation mappedValuePropertyAssociation = createAssociationMap(M_CCNAPT, CAP_TAG_PATH, ENABLE_RNET_PATH);

        // Status rows pass the display resolution, then the rnet enum, then the info flag. Row 300
        // therefore writes "0.1", "127" and "true".
        addCAPStatus(mappedValuePropertyAssociation, 300, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 301, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 302, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 303, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 304, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 305, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 306, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 307, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 308, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 309, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 310, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 311, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 312, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 313, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 314, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 315, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 316, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 317, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 318, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 319, (float) 0.1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 320, (float) 0.01, POINT_01_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 321, (float) 0.01, POINT_01_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 322, (float) 0.01, POINT_01_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 323, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 324, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 325, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 326, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 327, (float) 0.5, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 328, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 329, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 330, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 331, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 332, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 333, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);
        addCAPStatus(mappedValuePropertyAssociation, 334, (float) 1, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, MAIN_INFORMATION_SCREEN);

        // Parameter rows pass the edit increment before the rnet enum, the reverse of the status
        // rows. Row 406 writes "127", "1.0" and "50.0", then "30.0" and "70.0" as min and max.
        addCAPParameter(mappedValuePropertyAssociation, 406, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 50, (float) 30, (float) 70);
        addCAPParameter(mappedValuePropertyAssociation, 407, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 90, (float) 30, (float) 70);
        addCAPParameter(mappedValuePropertyAssociation, 408, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 800, (float) 300, (float) 2000);
        addCAPParameter(mappedValuePropertyAssociation, 409, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1200, (float) 300, (float) 2000);
        addCAPParameter(mappedValuePropertyAssociation, 410, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 20, (float) 0, (float) 100);
        addCAPParameter(mappedValuePropertyAssociation, 411, (float) 0.01, POINT_01_RNET_DISPLAY_RESOLUTION, (float) 1.0, (float) 0.5, (float) 2.0);
        addCAPParameter(mappedValuePropertyAssociation, 412, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 45, (float) 35, (float) 65);
        addCAPParameter(mappedValuePropertyAssociation, 413, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 65, (float) 45, (float) 75);
        addCAPParameter(mappedValuePropertyAssociation, 414, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 60, (float) 40, (float) 70);
        addCAPParameter(mappedValuePropertyAssociation, 416, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 200, (float) 0, (float) 3000);
        addCAPParameter(mappedValuePropertyAssociation, 417, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 800, (float) 300, (float) 2000);
        addCAPParameter(mappedValuePropertyAssociation, 418, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 1200, (float) 300, (float) 2000);
        addCAPParameter(mappedValuePropertyAssociation, 419, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 55, (float) 45, (float) 120);
        // Row 420 takes the short overload and writes no min or max, matching AVP row 420.
        addCAPParameter(mappedValuePropertyAssociation, 420, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 3);
        addCAPParameter(mappedValuePropertyAssociation, 421, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 200, (float) 0, (float) 3000);
        addCAPParameter(mappedValuePropertyAssociation, 422, (float) 1.0, ONE_POINT_0_RNET_DISPLAY_RESOLUTION, (float) 200, (float) 0, (float) 3000);
    }

    /**
     * Adds three links per status trigger: the core display-resolution attribute, and the embedded
     * cs_disp_resolution and std_menu_info.
     */
    private void addCAPStatus(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                              int triggerValue, float displayResolution, int rnetDisplayResolution, boolean infoScreen) {

        final String capTriggerValue = Integer.toString(triggerValue);

        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, CAP_DISPLAY_RESOLUTION, Float.toString(displayResolution)));
        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, CAP_RNET_DISPLAY_RESOLUTION, Integer.toString(rnetDisplayResolution)));
        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, CAP_INFORMATION_SCREEN, Boolean.toString(infoScreen)));
    }

    /**
     * Delegates the three shared links first, then adds min and max under the same key.
     */
    private void addCAPParameter(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                                 int triggerValue, float editIncrement, int rnetDisplayResolution, float defaultValue,
                                 float min, float max) {

        addCAPParameter(mappedValuePropertyAssociation, triggerValue, editIncrement, rnetDisplayResolution, defaultValue);

        final String capTriggerValue = Integer.toString(triggerValue);

        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, CAP_MIN_PATH, Float.toString(min)));
        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, CAP_MAX_PATH, Float.toString(max)));
    }

    /**
     * Writes cs_disp_resolution, the same path addCAPStatus writes. The two helpers never share a
     * key, because their trigger ranges differ.
     */
    private void addCAPParameter(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                                 int triggerValue, float editIncrement, int rnetDisplayResolution, float defaultValue) {

        final String capTriggerValue = Integer.toString(triggerValue);

        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, CAP_RNET_DISPLAY_RESOLUTION, Integer.toString(rnetDisplayResolution)));
        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, CAP_EDIT_INCREMENT_PATH, Float.toString(editIncrement)));
        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, CAP_DEFAULT_VALUE_PATH, Float.toString(defaultValue)));
    }

    /**
     * Every BVS path, the tag included, lies in the embedded m$bvscs block, so the BVS table
     * writes nothing into core.
     */
    private static final Path BVS_TAG_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$bvscs']/DIR[@reference-name='data']/BBV[@reference-name='structure']/ENUM[@reference-name='tagged_data_type']", "value");
    private static final Path BVS_DIAGNOSTIC_SCREEN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$bvscs']/DIR[@reference-name='data']/BBV[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_diag']", "value");
    private static final Path BVS_ALARM_SCREEN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$bvscs']/DIR[@reference-name='data']/BBV[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_alarm']", "value");
    private static final Path BVS_MAINTENANCE_SCREEN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$bvscs']/DIR[@reference-name='data']/BBV[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_maint']", "value");
    /**
     * Target of the optional active-text link; only rows that pass non-null text write to it.
     */
    private static final Path BVS_DISPLAY_ACTIVE_TEXT_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$bvscs']/DIR[@reference-name='data']/BBV[@reference-name='structure']/CHRSTR[@reference-name='cs_active_text']", "value");

    /**
     * Registers the BVS table. Rows 100 to 121, skipping 115 and 118 to 120, pass null text with
     * all three screen flags off, so each writes three "false" links. Rows 1024 to 1070 run
     * without gaps. Each writes a text, turns the diagnostic screen on, and turns on exactly one
     * of alarm or maintenance.
     */
    private void addBVS() {

        MappedValuePropertyAssociation mappedValuePropertyAssociation = createAssociationMap(M_BBVSX1, BVS_TAG_PATH, ENABLE_RNET_PATH);

        addBVS(mappedValuePropertyAssociation, 100, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 101, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 102, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 103, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 104, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 105, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 106, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 107, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 108, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 109, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 110, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 111, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 112, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 113, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 114, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 116, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 117, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 121, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        // Row 1024 writes "FAULT" to cs_active_text, then "true", "true" and "false" to the
        // diagnostic, alarm and maintenance bits.
        addBVS(mappedValuePropertyAssociation, 1024, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1025, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1026, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        // Row 1027 differs from 1024 only in swapping alarm for maintenance; its text stays
        // "FAULT".
        addBVS(mappedValuePropertyAssociation, 1027, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1028, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1029, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1030, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1031, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1032, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1033, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1034, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1035, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1036, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1037, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1038, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1039, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1040, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1041, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1042, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1043, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1044, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1045, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        // Rows 1046 and 1049 use the "ALERT" text and row 1047 uses "SENSOR"; every other row from
        // 1024 uses "FAULT".
        addBVS(mappedValuePropertyAssociation, 1046, BVS_ALERT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1047, BVS_SENSOR, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1048, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1049, BVS_ALERT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1050, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1051, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1052, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1053, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1054, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1055, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1056, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addBVS(mappedValuePropertyAssociation, 1057, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1058, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1059, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1060, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1061, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1062, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1063, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1064, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1065, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1066, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1067, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1068, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1069, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addBVS(mappedValuePropertyAssociation, 1070, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
    }

    /**
     * Adds the text link only when rnetActiveText is non-null. A row with null text gets three
     * links and a row with text gets four, so null never becomes an assignee value.
     */
    private void addBVS(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                        int triggerValue, @Nullable String rnetActiveText, boolean diagScreen, boolean alarmScreen, boolean maintScreen) {

        final String bvsTriggerValue = Integer.toString(triggerValue);

        // Checked before the flag links, so when the text link is present it is the first one
        // under its key.
        if (rnetActiveText != null)
            mappedValuePropertyAssociation.addAssociation(bvsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, BVS_DISPLAY_ACTIVE_TEXT_PATH, rnetActiveText));

        // The three screen flags are always written, as "true" or "false" through
        // Boolean.toString.
        mappedValuePropertyAssociation.addAssociation(bvsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, BVS_DIAGNOSTIC_SCREEN_PATH, Boolean.toString(diagScreen)));
        mappedValuePropertyAssociation.addAssociation(bvsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, BVS_ALARM_SCREEN_PATH, Boolean.toString(alarmScreen)));
        mappedValuePropertyAssociation.addAssociation(bvsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, BVS_MAINTENANCE_SCREEN_PATH, Boolean.toString(maintScreen)));
    }

    /**
     * CBP is gated by sensornet_enable inside its own embedded m$ccnbpcs block rather than the
     * shared ENABLE_RNET_PATH, and this tag's wrapper watches that same path.
     */
    private static final Path CBP_TAG_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnbpcs']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/ENUM[@reference-name='tagged_data_type']", "value");
    private static final Path CBP_ENABLE_RNET_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnbpcs']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/BOOL[@reference-name='sensornet_enable']", "value");
    private static final Path CBP_DIAGNOSTIC_SCREEN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnbpcs']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_diag']", "value");
    private static final Path CBP_ALARM_SCREEN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnbpcs']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_alarm']", "value");
    private static final Path CBP_MAINTENANCE_SCREEN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnbpcs']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_maint']", "value");
    /**
     * Written by status rows that carry text and by parameter rows. No shown trigger does both,
     * since status row 101 passes null text.
     */
    private static final Path CBP_ACTIVE_TEXT_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnbpcs']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/CHRSTR[@reference-name='cs_active_text']", "value");
    private static final Path CBP_INACTIVE_TEXT_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnbpcs']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/CHRSTR[@reference-name='cs_inactive_text']", "value");
    private static final Path CBP_INFORMATION_SCREEN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$ccnbpcs']/DIR[@reference-name='data']/BCRBINP[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_info']", "value");

    /**
     * Registers one map holding the CBP status rows, which repeat the BVS rows with the same flags
     * and texts, followed by two parameter rows. Trigger 101 appears in both sets, so its key
     * collects the status links and the parameter links together.
     */
    private void addCBP() {

        MappedValuePropertyAssociation mappedValuePropertyAssociation = createAssociationMap(M_CCNBPT, CBP_TAG_PATH, CBP_ENABLE_RNET_PATH);

        addCBPStatus(mappedValuePropertyAssociation, 100, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 101, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 102, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 103, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 104, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 105, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 106, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 107, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 108, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 109, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 110, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 111, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 112, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 113, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 114, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 116, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 117, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 121, null, BVS_DIAG_SCREEN_OFF, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1024, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1025, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1026, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1027, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1028, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1029, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1030, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1031, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1032, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1033, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1034, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1035, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1036, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1037, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1038, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1039, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1040, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1041, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1042, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1043, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1044, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1045, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1046, BVS_ALERT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1047, BVS_SENSOR, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1048, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1049, BVS_ALERT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1050, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1051, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1052, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1053, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1054, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1055, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1056, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_OFF, BVS_MAINT_SCREEN_ON);
        addCBPStatus(mappedValuePropertyAssociation, 1057, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1058, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1059, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1060, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1061, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1062, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1063, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1064, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1065, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1066, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1067, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1068, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1069, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);
        addCBPStatus(mappedValuePropertyAssociation, 1070, BVS_FAULT, BVS_DIAG_SCREEN_ON, BVS_ALARM_SCREEN_ON, BVS_MAINT_SCREEN_OFF);

        // Trigger 101 already has three status links from above, and these three are added under
        // the same key. The key ends up with six links: "false" for the diagnostic, alarm and
        // maintenance bits, then "false" for std_menu_info, "Off" as inactive text and "On" as
        // active text.
        addCBPParameter(mappedValuePropertyAssociation, 101, "Off", "On", false);

        // Trigger 800 appears only here, so it gets just the information bit and the two state
        // texts.
        addCBPParameter(mappedValuePropertyAssociation, 800, "DEG F", "DEG C", false);
    }

    /**
     * Same shape as the BVS helper, except that every link is gated by CBP_ENABLE_RNET_PATH and
     * writes into the m$ccnbpcs block.
     */
    private void addCBPStatus(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                              int triggerValue, @Nullable String rnetActiveText, boolean diagScreen, boolean alarmScreen, boolean maintScreen) {

        final String bvsTriggerValue = Integer.toString(triggerValue);

        if (rnetActiveText != null)
            mappedValuePropertyAssociation.addAssociation(bvsTriggerValue, new RnetEnabledPropertyAssociationLink(CBP_ENABLE_RNET_PATH, CBP_ACTIVE_TEXT_PATH, rnetActiveText));

        mappedValuePropertyAssociation.addAssociation(bvsTriggerValue, new RnetEnabledPropertyAssociationLink(CBP_ENABLE_RNET_PATH, CBP_DIAGNOSTIC_SCREEN_PATH, Boolean.toString(diagScreen)));
        mappedValuePropertyAssociation.addAssociation(bvsTriggerValue, new RnetEnabledPropertyAssociationLink(CBP_ENABLE_RNET_PATH, CBP_ALARM_SCREEN_PATH, Boolean.toString(alarmScreen)));
        mappedValuePropertyAssociation.addAssociation(bvsTriggerValue, new RnetEnabledPropertyAssociationLink(CBP_ENABLE_RNET_PATH, CBP_MAINTENANCE_SCREEN_PATH, Boolean.toString(maintScreen)));
    }

    /**
     * Writes the information bit and both state texts. Unlike the status helper, it writes
     * activeText and inactiveText without a null check.
     */
    private void addCBPParameter(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                                 int triggerValue, String inactiveText, String activeText, boolean informationScreen) {

        final String capTriggerValue = Integer.toString(triggerValue);

        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(CBP_ENABLE_RNET_PATH, CBP_INFORMATION_SCREEN_PATH, Boolean.toString(informationScreen)));
        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(CBP_ENABLE_RNET_PATH, CBP_INACTIVE_TEXT_PATH, inactiveText));
        mappedValuePropertyAssociation.addAssociation(capTriggerValue, new RnetEnabledPropertyAssociationLink(CBP_ENABLE_RNET_PATH, CBP_ACTIVE_TEXT_PATH, activeText));
    }

    /**
     * Holds the screen flags and texts used by the BVS and CBP status tables. The ON and OFF
     * constants are plain true and false values, named so that each call site reads by meaning.
     */
    private static class BVSValues {
        static final boolean DIAG_SCREEN_ON = true;
        static final boolean DIAG_SCREEN_OFF = false;
        static final boolean ALARM_SCREEN_ON = true;
        static final boolean ALARM_SCREEN_OFF = false;
        static final boolean MAINT_SCREEN_ON = true;
        static final boolean MAINT_SCREEN_OFF = false;

        static final String FAULT = "FAULT";
        static final String ALERT = "ALERT";
        static final String SENSOR = "SENSOR";
    }

    /**
     * All BSVI paths are in the core m$bsvi block. Two pairs of state texts are written: one pair
     * under the state_text group, and a cs_ pair directly under the structure.
     */
    private static final Path BSVI_TAG_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bsvi']/DIR[@reference-name='data']/BSVI[@reference-name='structure']/ENUM[@reference-name='tagged_data_type']", "value");
    private static final Path BSVI_INFO_SCREEN_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bsvi']/DIR[@reference-name='data']/BSVI[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_info']", "value");
    private static final Path BSVI_INACTIVE_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bsvi']/DIR[@reference-name='data']/BSVI[@reference-name='structure']/PGRP[@reference-name='state_text']/CHRSTR[@reference-name='inactive_text']", "value");
    private static final Path BSVI_ACTIVE_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bsvi']/DIR[@reference-name='data']/BSVI[@reference-name='structure']/PGRP[@reference-name='state_text']/CHRSTR[@reference-name='active_text']", "value");
    private static final Path BSVI_RNET_INACTIVE_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bsvi']/DIR[@reference-name='data']/BSVI[@reference-name='structure']/CHRSTR[@reference-name='cs_inactive_text']", "value");
    private static final Path BSVI_RNET_ACTIVE_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bsvi']/DIR[@reference-name='data']/BSVI[@reference-name='structure']/CHRSTR[@reference-name='cs_active_text']", "value");
    /**
     * An ENUM path that receives Boolean.toString output, so it gets "true" or "false".
     */
    private static final Path BSVI_DEFAULT_VALUE_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bsvi']/DIR[@reference-name='data']/BSVI[@reference-name='structure']/ENUM[@reference-name='default_value']", "value");

    /**
     * Registers the BSVI table without an enable path, so none of its links is gated. Only trigger
     * 5 is defined.
     */
    private void addBSVI() {

        MappedValuePropertyAssociation mappedValuePropertyAssociation = createAssociationMap(M_BSVI, BSVI_TAG_PATH, null);

        // The two On strings are the same, but the two Off strings differ in case: "Off" goes to
        // the state_text pair and "OFF" goes to the cs_ pair.
        final String onState = "On";
        final String offState = "Off";
        final String onBACnetState = "On";
        final String offBACnetState = "OFF";

        // Passes info screen true and default false. Trigger 5 therefore writes "true", "Off",
        // "On", "OFF", "On" and "false", in that order.
        addBSVI(mappedValuePropertyAssociation, 5, true, onState, offState, onBACnetState, offBACnetState, false);
    }

    /**
     * The parameters take active before inactive, but the links are added inactive first. Callers
     * must follow the parameter order, not the order of the paths.
     */
    private void addBSVI(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                         int tagValue, boolean infoScreen, String activeText, String inactiveText, String activeRnetText, String inactiveRnetText, boolean defaultValue) {

        final String bsviTriggerValue = Integer.toString(tagValue);

        mappedValuePropertyAssociation.addAssociation(bsviTriggerValue, BSVI_INFO_SCREEN_PATH, Boolean.toString(infoScreen), false);
        mappedValuePropertyAssociation.addAssociation(bsviTriggerValue, BSVI_INACTIVE_PATH, inactiveText, false);
        mappedValuePropertyAssociation.addAssociation(bsviTriggerValue, BSVI_ACTIVE_PATH, activeText, false);
        mappedValuePropertyAssociation.addAssociation(bsviTriggerValue, BSVI_RNET_INACTIVE_PATH, inactiveRnetText, false);
        mappedValuePropertyAssociation.addAssociation(bsviTriggerValue, BSVI_RNET_ACTIVE_PATH, activeRnetText, false);
        mappedValuePropertyAssociation.addAssociation(bsviTriggerValue, BSVI_DEFAULT_VALUE_PATH, Boolean.toString(defaultValue), false);
    }

    /**
     * The tag, the cs state text and the info bit live in the embedded m$msscs block. The plain
     * state_text array is in the core m$bmsvsx1 block.
     */
    private static final Path MSVS_TAG_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$msscs']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ENUM[@reference-name='tagged_data_type']", "value");
    /**
     * An ARRAY path whose value is supplied as a single newline-separated string.
     */
    private static final Path MSVS_STATE_TEXT_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bmsvsx1']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ARRAY[@reference-name='state_text']", "value");
    private static final Path MSVS_CS_STATE_TEXT_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$msscs']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ARRAY[@reference-name='cs_state_text']", "value");
    private static final Path MSVS_INFORMATION_SCREEN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$msscs']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_info']", "value");

    /**
     * Registers two multistate triggers, 500 and 501, with every link gated by ENABLE_RNET_PATH.
     */
    private void addMSVS() {
        MappedValuePropertyAssociation mappedValuePropertyAssociation = createAssociationMap(M_BMSVSX1, MSVS_TAG_PATH, ENABLE_RNET_PATH);

        // "Auto\n\n\n" splits into four parts, the last three empty, matching the four names in
        // the core string before it.
        addMSVS(mappedValuePropertyAssociation, 500, "Auto\nLow\nMedium\nHigh", "Auto\n\n\n", true);
        // For 501, the cs string has text only in the first and fourth of its four parts.
        addMSVS(mappedValuePropertyAssociation, 501, "Auto\nHeat\nCool\nFan Only", "Auto\n\n\nFAn OnLY", true);
    }

    /**
     * Adds the cs state text first, then the core state text, then the information bit. Unlike
     * addMSVP, it creates no per-state enable links and no multistate link.
     */
    private void addMSVS(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                         int tagValue, String stateText, String csStateText, boolean informationScreen) {

        final String msvsTriggerValue = Integer.toString(tagValue);

        mappedValuePropertyAssociation.addAssociation(msvsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, MSVS_CS_STATE_TEXT_PATH, csStateText));
        mappedValuePropertyAssociation.addAssociation(msvsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, MSVS_STATE_TEXT_PATH, stateText));
        mappedValuePropertyAssociation.addAssociation(msvsTriggerValue, new RnetEnabledPropertyAssociationLink(ENABLE_RNET_PATH, MSVS_INFORMATION_SCREEN_PATH, Boolean.toString(informationScreen)));
    }

    /**
     * BVP's gate, tag and texts all sit in the embedded m$bvpcs block; no BVP path contains the
     * M_BBVPX1 string.
     */
    private static final Path BVP_TAG_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$bvpcs']/DIR[@reference-name='data']/BBV[@reference-name='structure']/ENUM[@reference-name='tagged_data_type']", "value");
    private static final Path BVP_INFORMATION_SCREEN_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$bvpcs']/DIR[@reference-name='data']/BBV[@reference-name='structure']/BOOLSET[@reference-name='std_menu_flags']/BIT[@reference-name='std_menu_info']", "value");
    private static final Path BVP_ENABLE_RNET_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$bvpcs']/DIR[@reference-name='data']/BBV[@reference-name='structure']/BOOL[@reference-name='sensornet_enable']", "value");
    private static final Path BVP_INACTIVE_TEXT_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$bvpcs']/DIR[@reference-name='data']/BBV[@reference-name='structure']/CHRSTR[@reference-name='cs_inactive_text']", "value");
    private static final Path BVP_ACTIVE_TEXT_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$bvpcs']/DIR[@reference-name='data']/BBV[@reference-name='structure']/CHRSTR[@reference-name='cs_active_text']", "value");

    /**
     * Two rows, 101 and 800, with the same texts and info flag as the CBP parameter rows, but
     * gated by BVP_ENABLE_RNET_PATH.
     */
    private void addBVP() {
        MappedValuePropertyAssociation mappedValuePropertyAssociation = createAssociationMap(M_BBVPX1, BVP_TAG_PATH, BVP_ENABLE_RNET_PATH);

        final String offState = "Off";
        final String onState = "On";

        addBVP(mappedValuePropertyAssociation, 101, offState, onState, false);
        addBVP(mappedValuePropertyAssociation, 800, "DEG F", "DEG C", false);
    }

    /**
     * Adds three links per trigger: the info bit, the inactive text and the active text. Each is
     * gated by BVP_ENABLE_RNET_PATH.
     */
    private void addBVP(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                        int triggerValue, String inactiveText, String activeText, boolean infoScreen) {

        final String bvpTriggerValue = Integer.toString(triggerValue);

        mappedValuePropertyAssociation.addAssociation(bvpTriggerValue, new RnetEnabledPropertyAssociationLink(BVP_ENABLE_RNET_PATH, BVP_INFORMATION_SCREEN_PATH, Boolean.toString(infoScreen)));
        mappedValuePropertyAssociation.addAssociation(bvpTriggerValue, new RnetEnabledPropertyAssociationLink(BVP_ENABLE_RNET_PATH, BVP_INACTIVE_TEXT_PATH, inactiveText));
        mappedValuePropertyAssociation.addAssociation(bvpTriggerValue, new RnetEnabledPropertyAssociationLink(BVP_ENABLE_RNET_PATH, BVP_ACTIVE_TEXT_PATH, activeText));
    }

    /**
     * MSVP mirrors the MSVS layout: embedded m$mspcs for the tag and cs text, core m$bmsvpx1 for
     * state_text. It also has its own sensornet_enable gate.
     */
    private static final Path MSVP_TAG_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$mspcs']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ENUM[@reference-name='tagged_data_type']", "value");
    private static final Path MSVP_STATE_TEXT_PATH = new PathInstance("DIR[@reference-name='core']/BLKD[@reference-name='m$bmsvpx1']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ARRAY[@reference-name='state_text']", "value");
    private static final Path MSVP_CS_STATE_TEXT_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$mspcs']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/ARRAY[@reference-name='cs_state_text']", "value");
    private static final Path MSVP_ENABLE_RNET_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$mspcs']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/BOOL[@reference-name='sensornet_enable']", "value");

    /**
     * Registers triggers 600 and 601 with the same texts as MSVS 500 and 501, and enables the
     * first four states for each.
     */
    private void addMSVP() {
        MappedValuePropertyAssociation mappedValuePropertyAssociation = createAssociationMap(M_BMSVPX1, MSVP_TAG_PATH, MSVP_ENABLE_RNET_PATH);
        addMSVP(mappedValuePropertyAssociation, 600, "Auto\nLow\nMedium\nHigh", "Auto\n\n\n", 4);
        addMSVP(mappedValuePropertyAssociation, 601, "Auto\nHeat\nCool\nFan Only", "Auto\n\n\nFAn OnLY", 4);
    }

    /**
     * Adds the two text links, then one MultistateRnetEnabledPropertyAssociationLink per enabled
     * state. With numberOfEnabledStates at 4, each key gets 2 + 4 = 6 links. With 0, the loop adds
     * nothing and only the texts are written.
     */
    private void addMSVP(MappedValuePropertyAssociation mappedValuePropertyAssociation,
                         int tagValue, String stateText, String csStateText, int numberOfEnabledStates) {

        final String msvpTriggerValue = Integer.toString(tagValue);

        // Both texts are gated by MSVP_ENABLE_RNET_PATH, not the shared ENABLE_RNET_PATH that MSVS
        // uses.
        mappedValuePropertyAssociation.addAssociation(msvpTriggerValue, new RnetEnabledPropertyAssociationLink(MSVP_ENABLE_RNET_PATH, MSVP_CS_STATE_TEXT_PATH, csStateText));
        mappedValuePropertyAssociation.addAssociation(msvpTriggerValue, new RnetEnabledPropertyAssociationLink(MSVP_ENABLE_RNET_PATH, MSVP_STATE_TEXT_PATH, stateText));

        // The index starts at 0, so a count of 4 enables the bits enable_state_0 through
        // enable_state_3.
        for (int index = 0; index < numberOfEnabledStates; index++) {
            // Built inside the loop because the bit name contains the index, so each link gets its
            // own path.
            Path pathToEnableField = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$mspcs']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/BOOLSET[@reference-name='cs_state_enable']/BIT[@reference-name='enable_state_" + index + "']", "value");
            // Each link writes "true" to its own bit and keeps MSVP_STATE_TEXT_PATH as the field
            // to notify. It also carries the trigger string, so setProperty can test it against
            // the critical list.
            mappedValuePropertyAssociation.addAssociation(msvpTriggerValue, new MultistateRnetEnabledPropertyAssociationLink(MSVP_ENABLE_RNET_PATH, MSVP_STATE_TEXT_PATH, pathToEnableField, "true", msvpTriggerValue));
        }
    }

    /**
     * A link that reads an enable property on the edited microblock before writing. As an inner
     * class, each instance belongs to a HardCodedPropertyAssociations object. The private
     * constructor limits creation to this class and its nested types.
     */
    public class RnetEnabledPropertyAssociationLink extends PropertyAssociationLink {
        private Path enableRnetPath;

        private RnetEnabledPropertyAssociationLink(Path enableRnetPath, Path assigneePath, String assigneeValue) {
            // The same two booleans are passed to PropertyAssociationLink for every instance;
            // their meaning is defined there.
            super(assigneePath, assigneeValue, true, false);
            this.enableRnetPath = enableRnetPath;
        }

        /**
         * Reads the enable property from the editor at the moment of writing, not at construction.
         * A later change to the flag therefore affects every later application. When the flag is
         * anything but "true", the method returns without calling super and does nothing with
         * compoundMemento.
         */
        @Override
        public void setProperty(MicroblockInstanceDisplayedFieldEditor microblockDisplayedFieldEditor, CompoundMemento compoundMemento) {
            // If getPropertyValue returns null, isRnetEnabled treats that as disabled.
            final String enableRnetValue = microblockDisplayedFieldEditor.getPropertyValue(enableRnetPath);

            if (isRnetEnabled(enableRnetValue)) {
                super.setProperty(microblockDisplayedFieldEditor, compoundMemento);
            }
        }

        public Path getEnableRnetPath() {
            return enableRnetPath;
        }

        /**
         * An exact, case-sensitive comparison with "true". Null, "false" and "TRUE" all return
         * false, and calling equals on the literal means a null value does not throw.
         */
        public boolean isRnetEnabled(String propertyValue) {
            return "true".equals(propertyValue);
        }
    }

    /**
     * Set to "true" for the critical triggers. It is written directly through the editor rather
     * than through a link, so no enable check applies to it.
     */
    private static final Path MSVP_CRITICAL_VALUE_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$mspcs']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/BOOL[@reference-name='preserve_on_download']", "value");
    private static final Path MSVP_DONT_BREAK_PAR_SEAL_PATH = new PathInstance("DIR[@reference-name='logic-builder']/DIR[@reference-name='rnet']/DIR[@reference-name='embedded']/BLKD[@reference-name='m$mspcs']/DIR[@reference-name='data']/BMSV[@reference-name='structure']/BOOLSET[@reference-name='option_bits']/BIT[@reference-name='not_break_par_seal']", "value");

    /**
     * A rnet-gated link with extra steps for the MSVP table. After its own gated write, it may set
     * two MSVP flags and then asks the state-text field to refresh.
     */
    public class MultistateRnetEnabledPropertyAssociationLink extends RnetEnabledPropertyAssociationLink {
        private Path multistatePath;
        private String triggerValue;
        /**
         * Refilled for every instance with the same two entries, "600" and "601", which are
         * exactly the triggers addMSVP registers.
         */
        private List<String> criticalValues = new ArrayList<>();

        public MultistateRnetEnabledPropertyAssociationLink(Path enableRnetPath, Path multistatePath, Path assigneePath, String assigneeValue, String triggerValue) {
            super(enableRnetPath, assigneePath, assigneeValue);
            this.multistatePath = multistatePath;
            this.triggerValue = triggerValue;
            // Both entries match the strings addMSVP builds with Integer.toString. A row added
            // with another trigger, such as 602, would skip the critical branch.
            criticalValues.add("600");
            criticalValues.add("601");
        }

        /**
         * Runs the gated write first. It then checks the trigger against the critical list and
         * notifies the multistate field no matter what the gate decided, so for 600 or 601 both
         * MSVP flags become "true" even when the enable property is not "true". Each trigger has
         * four state links, so one application sets the same flags four times.
         */
        @Override
        public void setProperty(MicroblockInstanceDisplayedFieldEditor microblockDisplayedFieldEditor, CompoundMemento compoundMemento) {
            super.setProperty(microblockDisplayedFieldEditor, compoundMemento);

            // List.contains compares with equals, so the match is on string content.
            if (criticalValues.contains(triggerValue)) {
                // Written directly with setPropertyValue; this method does not pass the change to
                // compoundMemento.
                microblockDisplayedFieldEditor.setPropertyValue(MSVP_CRITICAL_VALUE_PATH, "true");

                // Looked up after the write so the field showing the critical flag can be
                // refreshed. If either the field or its UI interaction is null, the refresh is
                // skipped.
                PropertyDisplayedField propertyDisplayedField = microblockDisplayedFieldEditor.getPropertyDisplayedField(MSVP_CRITICAL_VALUE_PATH);
                if (propertyDisplayedField != null) {
                    DisplayedField.DisplayedFieldUIInteraction displayedFieldUIInteraction = propertyDisplayedField.getDisplayedFieldUIInteraction();

                    if (displayedFieldUIInteraction != null)
                        displayedFieldUIInteraction.update();
                }

                // Written after the critical flag's refresh; no refresh is requested for this flag
                // here.
                microblockDisplayedFieldEditor.setPropertyValue(MSVP_DONT_BREAK_PAR_SEAL_PATH, "true");
            }

            // Looks up the field for the path given at construction, which is MSVP_STATE_TEXT_PATH
            // for every link addMSVP creates, and signals a change. If the field is null, no
            // notification is sent.
            final PropertyDisplayedField propertyDisplayedField = microblockDisplayedFieldEditor.getPropertyDisplayedField(multistatePath);
            if (propertyDisplayedField != null) {
                propertyDisplayedField.notificationOfDisplayedFieldChange();
            }
        }
    }

    /**
     * A PropertyAssociation that watches one property. When that property takes the trigger value,
     * it re-applies another association using that association's current trigger value. Only
     * createAssociationMap builds instances, since the constructor is private.
     */
    public static class WrappedPropertyAssociation implements PropertyAssociation {
        private Path path;
        private String triggerValue;
        private PropertyAssociation wrappedPropertyAssociation;

        private WrappedPropertyAssociation(Path path, String triggerValue, PropertyAssociation wrappedPropertyAssociation) {
            this.path = path;
            this.triggerValue = triggerValue;
            this.wrappedPropertyAssociation = wrappedPropertyAssociation;
        }

        /**
         * Matches only when both the path and the value equal the stored ones; for any other
         * change it returns null rather than an empty list. On a match, the changed value is not
         * used further. Example: the AVS tag holds "301" and the enable flag changes to "true".
         * The evaluator then returns "301", and the AVS map is activated with "301" as if the tag
         * had just taken that value.
         */
        @Override
        public List<PropertyAssociationLink> activate(Path pathOfChangedProperty, String valueOfChangedProperty, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier, boolean serialize, String previousValue) {
            // equals is called on the stored path and trigger, never on the arguments.
            if (this.path.equals(pathOfChangedProperty) && this.triggerValue.equals(valueOfChangedProperty)) {
                final Path wrappedPath =  wrappedPropertyAssociation.getPath();
                // Evaluated for the same value set as the change that triggered it, so the tag
                // value for that value set is used.
                final String wrappedValue = evaluator.evaluateTextValue(wrappedPath, valueSetIdentifier);
                // The current value is passed as both the new and the previous value, so the
                // wrapped map sees them as equal. The serialize flag is passed through unchanged.
                return wrappedPropertyAssociation.activate(wrappedPath, wrappedValue, evaluator, valueSetIdentifier, serialize, wrappedValue);
            }

            return null;
        }

        /**
         * Returns null for every input and does not forward to the wrapped association.
         */
        @Override
        public List<PropertyAssociationLink> enableFieldsAppropriately(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
            return null;
        }

        /**
         * Returns the watched enable path, not the wrapped map's tag path.
         */
        @Override
        public Path getPath() {
            return path;
        }
    }
}
