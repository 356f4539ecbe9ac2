/*
 * Decides, for each mismatch found when a 3.0 equipment export (the control) is compared with one
 * from a later version (the experimental), whether that mismatch is expected and may be hidden.
 * The constructor fills lookup tables of microblock definition names and expression names. Each
 * public getDifferenceLevel method then runs its rules in a fixed order and returns the first
 * IgnoredDifference or IgnoredCaseDifference that applies, and UnknownDifference otherwise. The
 * one exception is a default value missing from the control: it falls through to IgnoredDifference
 * unless ExistingMicroblockProperties reports it as an existing compiled property. The tables are
 * private and only the constructor's initializer calls add to them, so they stay fixed after
 * construction.
 */
package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.green.common.foundation.JDomUtility;
import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * A difference handler for comparing 3.0 equipment exports with those of later logicbuilder versions
 */
public class LogicBuilderThreeZeroEquipmentExportDifferenceHandler implements ComparisonDifferenceHandler{

    //initialize lists that contain properties that will be either used when hiding unimportant difference
    private List<String> microblocksWithObjectIDs;
    /**
     * Maps a full expression path to the definitions for which that expression may be missing from
     * the control. For example, "zone_temp/object_identifier" missing for m$rsf is ignored, but
     * the same expression missing for m$baf is not hidden by this table. HashMap.get matches keys
     * exactly and case-sensitively.
     */
    private HashMap<String, String[]> additionalObjectIDExpressions;
    /**
     * Definitions whose missing "trend_log/historical_trending_enable" default is ignored, handled
     * like the object id.
     */
    private List<String> microblocksWithHistoricalTrending;
    /**
     * Same shape as additionalObjectIDExpressions: an expression maps to definitions. It is looked
     * up right after the historical trending check.
     */
    private HashMap<String, String[]> additionalTrendHistorianExpressions;
    /**
     * Definitions for which a missing present_value or current_value display-resolution default in
     * the control is ignored.
     */
    private List<String> microblocksWithDisplayResolution;
    /**
     * Expression names that may be missing from the experimental export, but only when the
     * definition is m$ccnsp.
     */
    private List<String> unusedCarrierSetpointExpressions;
    private static final String EVENT_ENABLE_TO_NORMAL = "Event_Enable/To_Normal"; //there are two definitions of this expression in an event microblock
    /**
     * Definitions for which a missing ".display-name" default in the control is ignored.
     */
    private List<String> microblocksWithDisplayNames;
    /**
     * Maps a definition to the reference-names of default elements whose values are compared
     * without regard to case.
     */
    private HashMap<String,String[]> ignoredCaseMicroblockDefaultValuesMap;
    /**
     * Properties per definition that may be absent from the experimental export. It is consulted
     * near the end of getDifferenceLevelForMissingDefaultValuesFromExperimental.
     */
    private IgnoredGQLPropertiesMap ignoredRemovedGQLPropertiesMap;
    /**
     * Properties per definition that may be absent from the control, that is, present only in the
     * later export. It is consulted in getDifferenceLevelForMissingDefaultValuesFromControl.
     */
    private IgnoredGQLPropertiesMap ignoredAddedGQLPropertiesMap;

    //helpers to use when comparing values under default elements
    private CommonEquipmentDifferenceHandler commonEquipmentDifferenceHandler;

    /**
     * Every container is created before any initializer runs, because the initializers add to
     * these fields and would throw NullPointerException on a null field. The last call passes this
     * instance's two maps to the shared static initializer, so the same rules can also fill maps
     * owned by other handlers.
     */
    LogicBuilderThreeZeroEquipmentExportDifferenceHandler() {
        microblocksWithObjectIDs = new ArrayList<String>();
        additionalObjectIDExpressions = new HashMap<String,String[]>();
        ignoredCaseMicroblockDefaultValuesMap = new HashMap<String, String[]>();
        microblocksWithHistoricalTrending =new ArrayList<String>();
        additionalTrendHistorianExpressions =new HashMap<String, String[]>();
        microblocksWithDisplayResolution = new ArrayList<String>();
        microblocksWithDisplayNames = new ArrayList<String>();
        unusedCarrierSetpointExpressions = new ArrayList<String>();
        ignoredAddedGQLPropertiesMap = new IgnoredGQLPropertiesMap();
        ignoredRemovedGQLPropertiesMap = new IgnoredGQLPropertiesMap();

        // Must exist before getMicroblockDefaultValuesDifferenceLevel is called, because that
        // method asks it first.
        commonEquipmentDifferenceHandler = new CommonEquipmentDifferenceHandler();

        initializeMicroblocksWithObjectIDs();
        initializeUnusedCarrierSetpointProperties();
        initializeIgnoredCaseMicroblockDefaultValues();
        initializeMicroblocksWithHistoricalTrending();
        initializeMicroblocksWithDisplayNames();
        initializeMicroblocksWithDisplayResolution();
        initializeIgnoredPropertiesFor4ZeroAndEarlier(ignoredAddedGQLPropertiesMap, ignoredRemovedGQLPropertiesMap);
    }


    /**
     * Six setpoint expression names. They are matched with List.contains, so case must agree
     * exactly.
     */
    private void initializeUnusedCarrierSetpointProperties() {
        unusedCarrierSetpointExpressions.add("Heating_Alarm_Respond");
        unusedCarrierSetpointExpressions.add("Dark_Blue_Respond");
        unusedCarrierSetpointExpressions.add("Light_Blue_Respond");
        unusedCarrierSetpointExpressions.add("Yellow_Respond");
        unusedCarrierSetpointExpressions.add("Orange_Respond");
        unusedCarrierSetpointExpressions.add("Cooling_Alarm_Respond");
    }

    /**
     * Definitions are matched with List.contains, so a definition passed by the caller must equal
     * one of these strings exactly, case included.
     */
    private void initializeMicroblocksWithDisplayNames(){
        microblocksWithDisplayNames.add("m$baix1");
        microblocksWithDisplayNames.add("m$bbix1");
        microblocksWithDisplayNames.add("m$btlox1");
        microblocksWithDisplayNames.add("m$bptax1");
        microblocksWithDisplayNames.add("m$gaix1");
        microblocksWithDisplayNames.add("m$gai2x1");
        microblocksWithDisplayNames.add("m$gbix1");
        microblocksWithDisplayNames.add("m$gbi2x1");
        microblocksWithDisplayNames.add("m$mbai");
        microblocksWithDisplayNames.add("m$mbbi");
        microblocksWithDisplayNames.add("m$mbmsi");
        microblocksWithDisplayNames.add("m$mbao");
        microblocksWithDisplayNames.add("m$mbbo");
        microblocksWithDisplayNames.add("m$mbmso");
        microblocksWithDisplayNames.add("m$mbav");
        microblocksWithDisplayNames.add("m$mbbv");
        microblocksWithDisplayNames.add("m$mbmsv");
        microblocksWithDisplayNames.add("m$mbcal");
        microblocksWithDisplayNames.add("m$mbtrend");
        microblocksWithDisplayNames.add("m$mbsched$multistate");
        microblocksWithDisplayNames.add("m$mbsched$binary");
        microblocksWithDisplayNames.add("m$mbee");
        microblocksWithDisplayNames.add("m$mbnc");
        microblocksWithDisplayNames.add("m$mbprg");
        microblocksWithDisplayNames.add("m$mbdev");
        microblocksWithDisplayNames.add("m$polltot");
        microblocksWithDisplayNames.add("m$pollavg");
        microblocksWithDisplayNames.add("m$pollmin");
        microblocksWithDisplayNames.add("m$pollmax");
        microblocksWithDisplayNames.add("m$bbvpx1");
        microblocksWithDisplayNames.add("m$bavpx1");
        microblocksWithDisplayNames.add("m$bmsvpx1");
        microblocksWithDisplayNames.add("m$bclockx1");
        microblocksWithDisplayNames.add("m$bmsclockx1");
        microblocksWithDisplayNames.add("m$baox1");
        microblocksWithDisplayNames.add("m$bbox1");
        microblocksWithDisplayNames.add("m$bpwmx1");
        microblocksWithDisplayNames.add("m$flowx1");
        microblocksWithDisplayNames.add("m$lstatx1");
        microblocksWithDisplayNames.add("m$rs");
        microblocksWithDisplayNames.add("m$rsf");
        microblocksWithDisplayNames.add("m$baf");
        microblocksWithDisplayNames.add("m$anox1");
        microblocksWithDisplayNames.add("m$ano2x1");
        microblocksWithDisplayNames.add("m$bnox1");
        microblocksWithDisplayNames.add("m$bno2x1");
        microblocksWithDisplayNames.add("m$bbvsx1");
        microblocksWithDisplayNames.add("m$bavsx1");
        microblocksWithDisplayNames.add("m$bmsvsx1");
        microblocksWithDisplayNames.add("m$bdtx1");
        microblocksWithDisplayNames.add("m$batx1");
        microblocksWithDisplayNames.add("m$eventx1");
        microblocksWithDisplayNames.add("m$btloclockx1");
        microblocksWithDisplayNames.add("m$wireld");
        microblocksWithDisplayNames.add("m$wirela");
        microblocksWithDisplayNames.add("m$bdt2x1");
        microblocksWithDisplayNames.add("m$bat2x1");
        microblocksWithDisplayNames.add("m$bfmx1");
        microblocksWithDisplayNames.add("m$ccndev");
        microblocksWithDisplayNames.add("m$ccnbv");
        microblocksWithDisplayNames.add("m$ccnav");
        microblocksWithDisplayNames.add("m$ccnbpt");
        microblocksWithDisplayNames.add("m$ccnapt");
        microblocksWithDisplayNames.add("m$ccnalm");
        microblocksWithDisplayNames.add("m$ccntxt");
        microblocksWithDisplayNames.add("m$ccnsch");
        microblocksWithDisplayNames.add("m$ccnsw");

    }


    /**
     * Fixed label for this handler. It reads nothing from the instance.
     */
    public String toString() {
        return "3.0 Eikon to 3.5 LogicBuilder Equipment Export";
    }

    /**
     * Identifies the control side of this comparison as a ThreeZero compile.
     */
    public CompileVersion getCompileVersion() {
        return CompileVersion.ThreeZero;
    }


    /**
     * For these definitions, a missing "object_identifier" or
     * "object_identifier.is-value-user-preset" default in the control is ignored. The expression
     * is compared ignoring case, but the definition must match exactly.
     */
    private void initializeMicroblocksWithObjectIDs() {
        microblocksWithObjectIDs.add("m$baix1");
        microblocksWithObjectIDs.add("m$bbvsx1");
        microblocksWithObjectIDs.add("m$eventx1");
        microblocksWithObjectIDs.add("m$bavsx1");
        microblocksWithObjectIDs.add("m$btloclockx1");

        microblocksWithObjectIDs.add("m$bbix1");

        microblocksWithObjectIDs.add("m$btlox1");


        microblocksWithObjectIDs.add("m$bptax1");

        microblocksWithObjectIDs.add("m$bbvpx1");
        microblocksWithObjectIDs.add("m$bavpx1");
        microblocksWithObjectIDs.add("m$bmsvpx1");

        microblocksWithObjectIDs.add("m$bclockx1");
        microblocksWithObjectIDs.add("m$bmsclockx1");

        microblocksWithObjectIDs.add("m$baox1");
        microblocksWithObjectIDs.add("m$bbox1");
        microblocksWithObjectIDs.add("m$bfmx1");

        microblocksWithObjectIDs.add("m$bpwmx1");

        microblocksWithObjectIDs.add("m$lstatx1");
        microblocksWithObjectIDs.add("m$bmsvsx1");

        microblocksWithObjectIDs.add("m$ccnsch");


        microblocksWithObjectIDs.add("m$mbai");
        microblocksWithObjectIDs.add("m$mbao");
        microblocksWithObjectIDs.add("m$mbav");
        microblocksWithObjectIDs.add("m$mbbi");
        microblocksWithObjectIDs.add("m$mbbo");
        microblocksWithObjectIDs.add("m$mbbv");
        microblocksWithObjectIDs.add("m$mbcal");
        microblocksWithObjectIDs.add("m$mbdev");
        microblocksWithObjectIDs.add("m$mbee");
        microblocksWithObjectIDs.add("m$mbmsi");
        microblocksWithObjectIDs.add("m$mbmso");
        microblocksWithObjectIDs.add("m$mbmsv");
        microblocksWithObjectIDs.add("m$mbnc");
        microblocksWithObjectIDs.add("m$mbprg");
        microblocksWithObjectIDs.add("m$mbsched$binary");
        microblocksWithObjectIDs.add("m$mbsched$multistate");
        microblocksWithObjectIDs.add("m$mbtrend");



        // Definitions that keep their object ids on named sub-objects instead of at the top level
        // are listed by the full prefixed expression. Each path appears both as the value and as
        // its ".is-value-user-preset" flag.
        additionalObjectIDExpressions.put("flow_input/object_identifier", new String[] {"m$flowx1", "m$baf"});
        additionalObjectIDExpressions.put("flow_input/object_identifier.is-value-user-preset", new String[] {"m$flowx1", "m$baf"});
        additionalObjectIDExpressions.put("flow_setpoint/object_identifier", new String[] {"m$flowx1"});
        additionalObjectIDExpressions.put("flow_setpoint/object_identifier.is-value-user-preset", new String[] {"m$flowx1"});
        additionalObjectIDExpressions.put("fan_control/object_identifier", new String[] {"m$flowx1"});
        additionalObjectIDExpressions.put("fan_control/object_identifier.is-value-user-preset", new String[] {"m$flowx1"});
        additionalObjectIDExpressions.put("damper_cycle_count/object_identifier", new String[] {"m$flowx1"});
        additionalObjectIDExpressions.put("damper_cycle_count/object_identifier.is-value-user-preset", new String[] {"m$flowx1"});
        additionalObjectIDExpressions.put("zone_temp/object_identifier", new String[] {"m$rs","m$rsf"});
        additionalObjectIDExpressions.put("zone_temp/object_identifier.is-value-user-preset", new String[] {"m$rs","m$rsf"});
        additionalObjectIDExpressions.put("override_time_remaining/object_identifier", new String[] {"m$rs","m$rsf"});
        additionalObjectIDExpressions.put("override_time_remaining/object_identifier.is-value-user-preset", new String[] {"m$rs","m$rsf"});
        additionalObjectIDExpressions.put("object_identifier.is-value-user-presetoverride_time_remaining/object_identifier.is-value-user-preset", new String[]{"m$rsf"});
        additionalObjectIDExpressions.put("flow_tab/object_identifier", new String[] {"m$baf"});
        additionalObjectIDExpressions.put("flow_tab/object_identifier.is-value-user-preset", new String[] {"m$baf"});

    }

    /**
     * For m$wireld and m$wirela, default elements whose reference-name is BGND or ENDD count as
     * equal when they differ only in letter case.
     */
    private void initializeIgnoredCaseMicroblockDefaultValues() {
        ignoredCaseMicroblockDefaultValuesMap.put("m$wireld", new String[]{"BGND", "ENDD"});
        ignoredCaseMicroblockDefaultValuesMap.put("m$wirela", new String[]{"BGND", "ENDD"});
    }

    /**
     * Only these two definitions ignore a missing historical trending enable flag.
     */
    private void initializeMicroblocksWithHistoricalTrending(){
        microblocksWithHistoricalTrending.add("m$ccnapt");
        microblocksWithHistoricalTrending.add("m$ccnbpt");
    }

    /**
     * Definitions whose display resolution may be missing from the control. The list need not
     * overlap with the display-name list.
     */
    private void initializeMicroblocksWithDisplayResolution() {

        microblocksWithDisplayResolution.add("m$bavsx1");

        microblocksWithDisplayResolution.add("m$anox1");

        microblocksWithDisplayResolution.add("m$ano2x1");

        microblocksWithDisplayResolution.add("m$gaix1");
        microblocksWithDisplayResolution.add("m$gai2x1");



        microblocksWithDisplayResolution.add("m$stata$ieee");
        microblocksWithDisplayResolution.add("m$slew");

        microblocksWithDisplayResolution.add("m$integ");

        microblocksWithDisplayResolution.add("m$wirela");

        microblocksWithDisplayResolution.add("m$ccnav");
        microblocksWithDisplayResolution.add("m$ccnapt");

        microblocksWithDisplayResolution.add("m$polltot");
        microblocksWithDisplayResolution.add("m$pollavg");
        microblocksWithDisplayResolution.add("m$pollmax");
        microblocksWithDisplayResolution.add("m$pollmin");

    }


    /**
     * Fills the two maps it is given rather than this instance's fields, so any handler comparing
     * against 4.0 or earlier can reuse the same rules. Entries in the added map cover properties
     * that may be missing from the control. Entries in the removed map cover properties that may
     * be missing from the experimental export. Each call names one definition or an array of
     * definitions, then the property expressions ignored for each of them.
     */
    public static void initializeIgnoredPropertiesFor4ZeroAndEarlier(IgnoredGQLPropertiesMap ignoredAddedGQLPropertiesMap, IgnoredGQLPropertiesMap ignoredRemovedGQLPropertiesMap){

        //we don't care about these for simple values
        ignoredAddedGQLPropertiesMap.addIgnoredProperty(new String[]{"m$mbai", "m$mbbi", "m$mbao","m$mbbo","m$mbav","m$mbbv"}, "status_flags.is-absent", "status_flags.is-readonly","status_flags.is-uploaded", "status_flags.is-downloaded",
                "event_state.is-absent", "event_state.is-readonly","event_state.is-uploaded", "event_state.is-downloaded",
                "profile_name.is-absent", "profile_name.is-readonly","profile_name.is-uploaded", "profile_name.is-downloaded");

        //we don't care about these for aggregate values
        ignoredAddedGQLPropertiesMap.addIgnoredProperty(new String[]{"m$mbav", "m$mbbv"}, "Priority_Array.is-absent", "Priority_Array.is-readonly","Priority_Array.is-uploaded", "Priority_Array.is-downloaded",
                "status_flags.is-absent", "status_flags.is-readonly","status_flags.is-uploaded", "status_flags.is-downloaded");

        //we don't care about these for b values, including the new state text properties for bbv
        ignoredAddedGQLPropertiesMap.addIgnoredProperty("m$mbbv", "Relinquish_Default.is-absent",
                "State_Text/Active_Text.gcp-text", "State_Text/Inactive_Text.gcp-text", "State_Text/Inactive_Text.value", "State_Text/Active_Text.value");

        //new properties for bbo
        ignoredAddedGQLPropertiesMap.addIgnoredProperty("m$mbbo", "State_Text/Active_Text.gcp-text", "State_Text/Inactive_Text.gcp-text", "State_Text/Inactive_Text.value", "State_Text/Active_Text.value");


        //we don't care about these for calendars
        ignoredAddedGQLPropertiesMap.addIgnoredProperty("m$mbcal", "profile_name.is-absent", "profile_name.is-readonly", "profile_name.is-uploaded", "profile_name.is-downloaded");

        //we don't care about these for schedules
        ignoredAddedGQLPropertiesMap.addIgnoredProperty(new String[]{"m$mbsched$multistate", "m$mbsched$binary"}, "reliability.is-uploaded");

        //we don't care about these for event enrollments
        ignoredAddedGQLPropertiesMap.addIgnoredProperty("m$mbee", "profile_name.is-absent", "profile_name.is-readonly","profile_name.is-uploaded","profile_name.is-downloaded");

        //we don't care about these for device microblocks
        ignoredAddedGQLPropertiesMap.addIgnoredProperty("m$mbdev", "database_revision.is-absent", "database_revision.is-uploaded", "backup_failure_timeout.is-absent", "backup_failure_timeout.is-readonly", "backup_failure_timeout.is-uploaded", "backup_failure_timeout.is-downloaded",
                "max_segments_accepted.is-absent", "max_segments_accepted.is-readonly", "max_segments_accepted.is-uploaded", "max_segments_accepted.is-downloaded");

        //triggered by trendconformance microblocks
        ignoredAddedGQLPropertiesMap.addIgnoredProperty("m$mbtrend", "trend_conformance/trend_2001b/last_notify_record.is-absent", "trend_conformance/trend_2001b/last_notify_record.is-readonly","trend_conformance/trend_2001b/last_notify_record.is-uploaded","trend_conformance/trend_2001b/last_notify_record.is-downloaded");



        //we don't care about these being removed for m$mbao
        ignoredRemovedGQLPropertiesMap.addIgnoredProperty("m$mbao", "relinquish_default.is-absent", "relinquish_default.is-readonly","relinquish_default.is-uploaded", "relinquish_default.is-downloaded" );

        //we don't care about these being removed for event microblocks
        ignoredRemovedGQLPropertiesMap.addIgnoredProperty(new String[]{"m$mbmsi", "m$mbmso", "m$mbmsv"}, "status_flags.is-absent", "status_flags.is-readonly","status_flags.is-uploaded", "status_flags.is-downloaded",
                "event_state.is-absent", "event_state.is-readonly","event_state.is-uploaded", "event_state.is-downloaded",
                "priority_array.is-absent", "priority_array.is-readonly","priority_array.is-uploaded", "priority_array.is-downloaded",
                "event_message_texts.is-absent");

        // A bare property name with no suffix, ignored when missing from the control for m$bavpx1.
        ignoredAddedGQLPropertiesMap.addIgnoredProperty("m$bavpx1", "preserve_on_download");
    }


    /**
     * Tries each attribute rule in order and returns on the first match. If no rule matches, it
     * falls back to the extents check. For example, an EditPrivilege "value" attribute in a "def"
     * block whose control OCL is empty, with experimental "101" and control "95", is ignored. The
     * same case with control "90" reaches checkForSpecialExtents, which returns UnknownDifference
     * unless that element is an extents entry.
     */
    public DifferenceLevel getAttributeValuesDifferenceLevel(String attribute, String experimentalValue, String controlValue, Element controlElement, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement, String microblockDefinition) {
        // pgid differences are hidden without looking at either value.
        if ("pgid".equals(attribute))
            return DifferenceLevel.IgnoredCaseDifference;

        // Reference names and targets may differ only in letter case between versions.
        // experimentalValue must not be null here, since equalsIgnoreCase is called on it.
        if ((("reference-name".equals(attribute))) || ("target".equals(attribute))){
            if (experimentalValue.equalsIgnoreCase(controlValue))
                return DifferenceLevel.IgnoredCaseDifference;
        }

        // The definition attribute is allowed a case-only change only on the microblock root.
        // Definition mismatches under other features fall through.
        if ((comparisonFeature == ComparisonFeature.MicroblockRoot) && (attribute.equals("definition"))) {
            if (experimentalValue.equalsIgnoreCase(controlValue))
                return DifferenceLevel.IgnoredCaseDifference;
        }

        // The definition is read from the control element, so controlElement must be non-null. For
        // m$ccntxt the difference is ignored only when the control text is empty and the
        // experimental text is not. For m$ccnsw any gcp-text difference is ignored.
        if (attribute.equals("gcp-text")) {
            String definition = controlElement.getAttributeValue("definition");
            if ("/defs/cbs/m$ccntxt".equalsIgnoreCase(definition) && (controlValue.equals("") && !experimentalValue.equals("")))
                return DifferenceLevel.IgnoredDifference;
            if ("/defs/cbs/m$ccnsw".equalsIgnoreCase(definition))
                return DifferenceLevel.IgnoredDifference;

        }
        
        // All three conditions must hold: the feature is EditPrivilege, the block is "def", and
        // the control microblock's OCL is empty as isEmptyOCL defines it.
        if ((comparisonFeature == ComparisonFeature.EditPrivilege) && ("def".equals(microblockDefinition)) && (isEmptyOCL(controlMicroblockElement))) {
            //we expect to see an extra EditPrivilege in def blocks in later LogicBuilder versions
            if (attribute.equals("value")) {
                // The values are compared as exact strings, so "101 " or "0101" would not match.
                if (experimentalValue.equals("101")){
                    if (controlValue.equals("") || controlValue.equals("95"))
                    return DifferenceLevel.IgnoredDifference;
                }
            }
        }




        // Every attribute not handled above is judged only by the extents rule.
        return checkForSpecialExtents(controlElement, experimentalValue, controlValue);
    }

    /**
     * Asks the shared equipment helper first, then applies this version's own rules. It returns
     * UnknownDifference when none applies.
     */
    public DifferenceLevel getMicroblockDefaultValuesDifferenceLevel(String microblockReferenceName, String microblockDefinition, String attribute, String experimentalValue, String controlValue, boolean isCaseSensitive, Element controlElement) {
        // Any verdict from the shared helper other than UnknownDifference is final.
        DifferenceLevel difference = commonEquipmentDifferenceHandler.checkDifferenceLevel(experimentalValue, controlValue, controlElement);
        if (!difference.equals(DifferenceLevel.UnknownDifference))
            return difference;

        // An expression default that differs only in case is reported as a case difference, not
        // hidden entirely.
        if (attribute.equals("expression")) {
            if (experimentalValue.equalsIgnoreCase(controlValue)) {
                return DifferenceLevel.IgnoredCaseDifference;
            }
        }

        //this value change for flow microblocks is expected, don't mind that this is different
        if ("m$flowx1".equals(microblockDefinition) && "125".equals(controlValue)  && "129".equals(experimentalValue)) {
            return DifferenceLevel.IgnoredDifference;
        }

        // referenceNames is null when the definition has no entry in the table. contains returns
        // false for null, so that lookup needs no separate check.
        String[] referenceNames = ignoredCaseMicroblockDefaultValuesMap.get(microblockDefinition);
        String referenceName = controlElement.getAttributeValue("reference-name");
        // For example, with m$wireld, reference-name "BGND", control "abc" and experimental "ABC",
        // the result is IgnoredCaseDifference. With reference-name "XYZ" the method moves on to
        // the next rule.
        if (contains(referenceNames, referenceName) && (experimentalValue.equalsIgnoreCase(controlValue)))
            return DifferenceLevel.IgnoredCaseDifference;

        // The last version-specific rule is delegated to ModeledMicroblockDifferenceHelper, and
        // its true answer ignores the difference.
        if (ModeledMicroblockDifferenceHelper.shouldIgnore(microblockDefinition, controlElement))
            return DifferenceLevel.IgnoredDifference;

        // No rule recognised the difference, so the caller decides how to report it.
        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Checks a long chain of definition-and-expression rules, and the first match returns
     * IgnoredDifference. Unlike the experimental-side method, the final default is to ignore the
     * missing value. UnknownDifference is returned only when ExistingMicroblockProperties says the
     * expression is an existing compiled property that none of the earlier rules covered.
     */
    public DifferenceLevel getDifferenceLevelForMissingDefaultValuesFromControl(String microblockDefinition, Element defaultElement, String expression, Librarian librarian) {
        // Either object id expression, in any case, is ignored for the definitions in
        // microblocksWithObjectIDs.
        if ((expression.equalsIgnoreCase("object_identifier.is-value-user-preset") || expression.equalsIgnoreCase("object_identifier")) && (microblocksWithObjectIDs.contains(microblockDefinition)))
            return DifferenceLevel.IgnoredDifference;

        // The definitions variable is reused below for the trend-historian lookup.
        String[] definitions = additionalObjectIDExpressions.get(expression);
        if (definitions != null)
            if (contains(definitions, microblockDefinition))
                return DifferenceLevel.IgnoredDifference;

        //the enable historical trending checkbox is handled the same way as the object id
        if (expression.equals("trend_log/historical_trending_enable"))
            if (microblocksWithHistoricalTrending.contains(microblockDefinition))
                return DifferenceLevel.IgnoredDifference;

        // Same membership test as for the object id table, against the trend-historian table.
        definitions = additionalTrendHistorianExpressions.get(expression);
        if (definitions != null)
            if (contains(definitions, microblockDefinition))
                return DifferenceLevel.IgnoredDifference;

        // m$rsf may lack these two display option flags in the control.
        if (microblockDefinition.equals("m$rsf")) {
            if (expression.equals("Display_Option_Flags/disab_info_button") || expression.equals("Display_Option_Flags/disab_idle_display"))
                return DifferenceLevel.IgnoredDifference;
        }

        if (expression.equals("State_Text.gcp-text")) {//state text of these microblocks is gcp-text in 3.5, but not in 3.0
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmso") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$bmsvpx1") || microblockDefinition.equals("m$bmsvsx1") || microblockDefinition.equals("m$bmsclockx1"))
                return DifferenceLevel.IgnoredDifference;
        }

        //these values are not set as defaults for this microblock
        if (microblockDefinition.equals("m$ccnspc")) {
            // These four values are not written as defaults for m$ccnspc, so their absence is
            // expected.
            if (expression.equals("Cooling_Capacity") || expression.equals("Heating_Capacity") || expression.equals("Cooling_Design_Temp") || expression.equals("Heating_Design_Temp"))
                return DifferenceLevel.IgnoredDifference;
        }

        //only some microblocks have a display-name
        if (".display-name".equalsIgnoreCase(expression))
            if (microblocksWithDisplayNames.contains(microblockDefinition))
                    return DifferenceLevel.IgnoredDifference;

        // The two display-resolution expressions must match exactly. Definitions outside the list
        // fall through.
        if (expression.equals("present_value.display-resolution") || expression.equals("current_value.display-resolution")) //only some microblocks have a display resolution
            if (microblocksWithDisplayResolution.contains(microblockDefinition))
                return DifferenceLevel.IgnoredDifference;

        //set in 3.5 but not 3.0 for Zn variables
        if ("ccn_path.is-readonly".equals(expression)) {
            // Five Zn variable definitions may lack ccn_path.is-readonly in the control.
            if (microblockDefinition.equals("m$ccnbv") || microblockDefinition.equals("m$ccnav") || microblockDefinition.equals("m$ccnbpt") || microblockDefinition.equals("m$ccnapt") || microblockDefinition.equals("m$ccntxt"))
                return DifferenceLevel.IgnoredDifference;
        }

        //set in 3.5 but not 3.0 for Zn alarm variables
        if ("ccn_device_path.is-readonly".equals(expression) && microblockDefinition.equals("m$ccnalm"))
                return DifferenceLevel.IgnoredDifference;



        //4.0 exports set some value that aren't there in 3.0 exports
        //Address
        if ("Address.is-readonly".equals(expression)) {
            // Single-address input and counter definitions. The dual-input m$gai2x1 and m$gbi2x1
            // are handled by the next rule through their Primary and Secondary addresses.
            if (microblockDefinition.equals("m$gaix1") || microblockDefinition.equals("m$gbix1") || microblockDefinition.equals("m$anox1") || microblockDefinition.equals("m$ano2x1") || microblockDefinition.equals("m$bnox1") || microblockDefinition.equals("m$bno2x1"))
                return DifferenceLevel.IgnoredDifference;
        }
        //Primary/Address and Secondary/Address
        if (microblockDefinition.equals("m$gai2x1") || microblockDefinition.equals("m$gbi2x1")) {
            // For the two dual inputs, either address's read-only flag may be missing.
            if ("Primary/Address.is-readonly".equals(expression) || "Secondary/Address.is-readonly".equals(expression))
                return DifferenceLevel.IgnoredDifference;
        }

        //value is set in 3.5 but not 3.0, these are the command or process values.
        if ("present_value.is-readonly".equals(expression)) {
            // The read-only flag on present_value may be missing for these four definitions.
            if ("m$ccnbv".equals(microblockDefinition) || "m$ccnav".equals(microblockDefinition) || "m$ccnbpt".equals(microblockDefinition) || "m$ccnapt".equals(microblockDefinition)) {
                return DifferenceLevel.IgnoredDifference;
            }
        }


        //ignore these extra values that historical trending entries have in 3.5.
        if("m$ccnbpt".equals(microblockDefinition) || "m$ccnapt".equals(microblockDefinition)) {
            // Five extra historical trending entries, matched exactly, are ignored for m$ccnbpt
            // and m$ccnapt.
            if ("trend_log/days_to_keep_historical_trends".equals(expression) || "writable".equals(expression) || "fixed_force_level".equals(expression) || "direct_write_enabled".equals(expression) || "direct_write_force_level".equals(expression))
                return DifferenceLevel.IgnoredDifference;
        }

        // The device microblock's "element" default is always ignored when missing.
        if ("m$ccndev".equals(microblockDefinition)) {
            //hide the element list since no element list is written in 3.5
            if ("element".equals(expression))
                return DifferenceLevel.IgnoredDifference;
        }

        // Only the maxlength entries of these two strings are ignored, and only for m$pollavg.
        if ("m$pollavg".equals(microblockDefinition) && ("avsaddress.maxlength".equals(expression) || "item_status.maxlength".equals(expression))) {
            //the maximum length on these strings differs between versions
            return DifferenceLevel.IgnoredDifference;
        }
        
        // Matches any expression with this prefix, such as "profile_name.is-absent". Because this
        // runs before the added-properties map, those entries for the listed definitions are
        // settled here.
        if (expression.startsWith("profile_name.")) {
            //we only know how to deal with these values being absent in 3.0 exports.  If they appear
            //in later versions of LogicBuilder equipment exports we will have to add them to the 3.0 export
            //with their default values
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbprg") || microblockDefinition.equals("m$mbnc") || microblockDefinition.equals("m$mbtrend") || microblockDefinition.equals("m$mbsched$multistate") || microblockDefinition.equals("m$mbsched$binary") || microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmso") || microblockDefinition.equals("m$mbmsv"))
                return DifferenceLevel.IgnoredDifference;
        }

        // Prefix match on event time stamps for the three multistate objects and m$mbtrend.
        if (expression.startsWith("event_time_stamps.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbtrend")  || microblockDefinition.equals("m$mbmsv")  || microblockDefinition.equals("m$mbmso")  || microblockDefinition.equals("m$mbmsi"))
                return DifferenceLevel.IgnoredDifference;
        }

        // Uses contains rather than startsWith, so a nested path like
        // "trend_conformance/trend_2001b/last_notify_record.is-absent" matches for m$mbtrend.
        if (expression.contains("last_notify_record.") && microblockDefinition.equals("m$mbtrend")){
            return DifferenceLevel.IgnoredDifference;
        }

        // For both schedule definitions, any property under these three prefixes is ignored.
        if (microblockDefinition.equals("m$mbsched$multistate") || microblockDefinition.equals("m$mbsched$binary")) {
            //we only know how to deal with these values being absent in 3.0 exports.  If they appear
            //in later versions of LogicBuilder equipment exports we will have to add them to the 3.0 export
            //with their default values
            if (expression.startsWith("schedule_default.") || expression.startsWith("status_flags.") || expression.startsWith("out_of_service."))
                return DifferenceLevel.IgnoredDifference;
        }
        // Only the two counter definitions ignore a triggermode difference.
        if ("triggermode".equals(expression)){ //trigger mode values differ for counter microblocks
            if ("m$ano2x1".equals(microblockDefinition) || "m$bno2x1".equals(microblockDefinition)) {
                return DifferenceLevel.IgnoredDifference;
            }
        }

        // The four state text properties of m$mbbv and m$mbbo are ignored on this side too, as
        // they are on the experimental side.
        if (isFixedStateText(microblockDefinition, expression))
            return DifferenceLevel.IgnoredDifference;

        // Added-property rules from the static initializer are checked only after the hand-written
        // rules above.
        if (ignoredAddedGQLPropertiesMap.isIgnoredPropery(microblockDefinition, expression)) {
            return DifferenceLevel.IgnoredDifference;
        }

        // This and the following prefix checks each apply only to m$mbmsi, m$mbmsv and m$mbmso.
        // They are kept separate because startsWith is exact. For example,
        // "event_message_texts_config.value" does not start with "event_message_texts." since the
        // next character is an underscore, so it needs its own check below.
        if (expression.startsWith("event_message_texts.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }

        if (expression.startsWith("event_message_texts_config.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }

        if (expression.startsWith("event_detection_enable.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("event_algorithm_inhibit_ref.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        // A different prefix from "event_algorithm_inhibit_ref." above, and case matters, so both
        // checks are needed.
        if (expression.startsWith("Event_Algorithm_Inhibit.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("time_delay_normal.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("reliability_evaluation_inhibit.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("tags.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("profile_location.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("interface_value.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("Acked_Transitions.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("value_source.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        // "value_source_array." does not start with "value_source." because of the underscore, so
        // it needs this separate test.
        if (expression.startsWith("value_source_array.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("last_command_time.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("command_time_array.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }
        if (expression.startsWith("current_command_priority.")) {
            if (microblockDefinition.equals("m$mbmsi") || microblockDefinition.equals("m$mbmsv") || microblockDefinition.equals("m$mbmso"))
                return DifferenceLevel.IgnoredDifference;
        }

        // The only path out of this method that returns UnknownDifference.
        if (ExistingMicroblockProperties.isExistingCompiledProperty(microblockDefinition, expression)) {
            return DifferenceLevel.UnknownDifference;
        }

        //by default we ignore values missing from the control unless they are existing compiled properties
        return DifferenceLevel.IgnoredDifference;
    }

    /**
     * Rules for defaults present in the control but absent from the experimental export. Unlike
     * the control-side method, anything not matched is reported as UnknownDifference.
     */
    public DifferenceLevel getDifferenceLevelForMissingDefaultValuesFromExperimental(String microblockDefinition, Element defaultElement, String expression) {

        //3.5 knows about Sp's Respond argument, even though it doesn't do anything with it.
        //ignore this difference from 3.0.

        if (microblockDefinition.equals("m$ccnsp") && unusedCarrierSetpointExpressions.contains(expression))
            return DifferenceLevel.IgnoredDifference;

        // Only the second of the duplicated event-enable entries may be missing, and only for
        // m$ccnapt.
        if (isTheSecondEventEnableToNormal(microblockDefinition, defaultElement, expression))
            return DifferenceLevel.IgnoredDifference;

        //4.0 doesn't compile these arguments.
        if (microblockDefinition.equals("m$mbee") &&
                (expression.startsWith("Process_Identifier.") || expression.startsWith("Recipient.") ||
                        expression.startsWith("Issue_Confirmed_Notifications.") || expression.startsWith("Priority."))) {
            return DifferenceLevel.IgnoredDifference;
        }
        // Arguments under these two prefixes may be missing from later m$mbnc exports.
        if (microblockDefinition.equals("m$mbnc") && (expression.startsWith("Object_Identifier.") || expression.startsWith("Object_Type.")))
            return DifferenceLevel.IgnoredDifference;

        // The same fixed state text properties are ignored whichever export lacks them.
        if (isFixedStateText(microblockDefinition, expression))
            return DifferenceLevel.IgnoredDifference;

        // The expression is compared ignoring case, while the schedule definition names must match
        // exactly.
        if (("m$mbsched$binary".equals(microblockDefinition) || "m$mbsched$multistate".equals(microblockDefinition)) && "List_Of_Object_Property_References.is-absent".equalsIgnoreCase(expression))
            return DifferenceLevel.IgnoredDifference;

        // Removed-property rules from the static initializer are checked last before giving up.
        if (ignoredRemovedGQLPropertiesMap.isIgnoredPropery(microblockDefinition, expression))
            return DifferenceLevel.IgnoredDifference;

        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Walks the CHRSTR siblings of defaultElement in document order, counting earlier ones whose
     * expression is Event_Enable/To_Normal. It returns true only on reaching defaultElement after
     * exactly one earlier match. For example, siblings [A: Event_Enable/To_Normal, B: other, C:
     * Event_Enable/To_Normal] with defaultElement C give a count of 1 at C, so the result is true.
     * With defaultElement A the count is 0 at A, and the loop ends returning false.
     */
    private boolean isTheSecondEventEnableToNormal(String microblockDefinition, Element defaultElement, String expression) {
        if (microblockDefinition.equals("m$ccnapt"))
            if (expression.equals(EVENT_ENABLE_TO_NORMAL)) {
                //this is the only problem we have with missing CHRSTRs right now.  We want to
                //suppress the difference only iff it's the second EVENT_ENABLE_TO_NORMAL
                int eventEnableCount = 0;
                // defaultElement's parent must be an Element for this cast. Only CHRSTR siblings
                // are examined.
                List children = ((Element)defaultElement.getParent()).getChildren("CHRSTR");
                for (Iterator iterator = children.iterator(); iterator.hasNext();) {
                    Element element = (Element) iterator.next();
                    // Identity comparison is used, so defaultElement must be the same instance
                    // held in the parent's child list. The check comes before counting, so the
                    // element's own expression is not counted.
                    if (element == defaultElement && eventEnableCount == 1)
                        return true;
                    // Each CHRSTR sibling visited before the match must carry an expression
                    // attribute, or the equals call below throws NullPointerException.
                    String otherExpression = element.getAttributeValue("expression");
                    if (otherExpression.equals(EVENT_ENABLE_TO_NORMAL)) {
                        eventEnableCount++;
                    }
                }
            }
        return false;
    }

    /**
     * Hides extra EditPrivilege children in "def" blocks whose control OCL is empty. It hides
     * PropertyPageText children in "def" blocks whatever the OCL holds.
     */
    public DifferenceLevel getDifferenceLevelForMissingMicroblockChildFromControl(String microblockDefinition, Element experimentalElement, String referenceName, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement) {
        if ((comparisonFeature == ComparisonFeature.EditPrivilege) && ("def".equals(microblockDefinition)) && (isEmptyOCL(controlMicroblockElement))) {
            //we expect to see an extra EditPrivilege in def blocks in later LogicBuilder versions
            return DifferenceLevel.IgnoredDifference;
        }

        if ((comparisonFeature == ComparisonFeature.PropertyPageText) && ("def".equals(microblockDefinition))) {
            return DifferenceLevel.IgnoredDifference;
        }
        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Hides children present only in the control in three cases. The first is a "tvars" child
     * under TVars. The second is "property_pages" under PropertyPageText in a "def" block with
     * empty control OCL. The third is any Text child in a "def" block with empty control OCL.
     */
    public DifferenceLevel getDifferenceLevelForMissingMicroblockChildFromExperimental(String microblockDefinition, Element controlElement, String referenceName, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement) {
        if (comparisonFeature == ComparisonFeature.TVars) {
            if (referenceName.equals("tvars"))//tvars as a whole are optional
                return DifferenceLevel.IgnoredDifference;
        }
        if (comparisonFeature == ComparisonFeature.PropertyPageText) {
            //property pages are not logic, so we don't need to impose great rigor on them.
            //this difference comes up whenever we change the property page text of the root microblock
            if (referenceName.equals("property_pages")) {
                if (microblockDefinition.equals("def")) {//don't blindly ignore this difference
                    if (isEmptyOCL(controlMicroblockElement))
                        return DifferenceLevel.IgnoredDifference;
                }
            }
        }
        if ((comparisonFeature == ComparisonFeature.Text) && ("def".equals(microblockDefinition)) && (isEmptyOCL(controlMicroblockElement)))
            return DifferenceLevel.IgnoredDifference;

        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Returns true only when the microblock has an xdata CHRSTR child whose value equals one fixed
     * string exactly. A null element or a missing xdata child yields false, so the rules that
     * depend on it do not apply. The xdata element must carry a value attribute.
     */
    static boolean isEmptyOCL(Element OCLElement) {
        if (OCLElement == null)
            return false;
        Element xdata = JDomUtility.getChild(OCLElement, "CHRSTR", "reference-name", "xdata");
        if (xdata == null)
            return false;
        String xdataValue = xdata.getAttributeValue("value");
        if (xdataValue.equals("0001000000000000000100"))
            return true;

        return false;
    }

    /**
     * Linear scan with case-sensitive equals. A null array yields false, so callers can pass a
     * HashMap.get result directly. Array entries must be non-null.
     */
    private boolean contains(String[] array, String soughtElement){
        if (array == null)
        	return false;
        for (int index = 0; index < array.length; index++) {
            String arrayElement = array[index];
            if (arrayElement.equals(soughtElement))
                return true;
        }
        return false;
    }


    /**
     * Looks at the experimental child, which exists only in the later export. A null child always
     * gives UnknownDifference. Only a BOOL named metric or a CHRSTR named last-edited-by is
     * ignored.
     */
    public DifferenceLevel getDifferenceLevelForMissingEquipmentInfoChild(Element controlEquipmentInfoElementChild, Element experimentalEquipmentInfoElementChild) {
        if (experimentalEquipmentInfoElementChild == null)
            return DifferenceLevel.UnknownDifference;

        //ignore differences for metric BOOLs missing in older equipment exports
        if (isMatch(experimentalEquipmentInfoElementChild, "BOOL", "metric"))
            return DifferenceLevel.IgnoredDifference;

        //ignore differences for last-edited-by CHRSTRs
        if (isMatch(experimentalEquipmentInfoElementChild, "CHRSTR", "last-edited-by"))
            return DifferenceLevel.IgnoredDifference;
        return DifferenceLevel.UnknownDifference;
    }

    /**
     * The tag name must match exactly. A missing reference-name attribute gives false, because the
     * sought name is the receiver of equals.
     */
    private boolean isMatch(Element element, String soughtTag, String soughtReferenceName) {
        if (!element.getName().equals(soughtTag))
            return false;
        String existingReferenceName = element.getAttributeValue("reference-name");
        return soughtReferenceName.equals(existingReferenceName);
    }

    /**
     * Applies only when the control element's reference-name is "extents", in any case, and its
     * parent is a BLK. The BLK definition is lowercased and cut after the last slash, so
     * "/defs/cbs/M$CCNALM" becomes "m$ccnalm". The parent must be an Element for the cast.
     */
    private DifferenceLevel checkForSpecialExtents(Element controlElement, String experimentalValue, String controlValue) {
        String referenceName = controlElement.getAttributeValue("reference-name");
        if ("extents".equalsIgnoreCase(referenceName)) {
            Element parent = (Element) controlElement.getParent();
            if ("BLK".equalsIgnoreCase(parent.getName())) {
                String rawDefinition = parent.getAttributeValue("definition");
                if (rawDefinition != null) {
                    String definition = getLogicBuilderDefinitionName(rawDefinition.toLowerCase());
                    // Extents of m$ccnalm blocks are checked numerically, while extents of
                    // text-shaped blocks are ignored outright.
                    if (definition.equals("m$ccnalm")) {
                        //the extents of CCN alarm microblocks grew in 3.5
                        return compareCcnExtents(experimentalValue, controlValue); //we made initialtext longer for CCN microblocks
                    }
                    if (isTextShapedMicroblock(definition))
                        return DifferenceLevel.IgnoredDifference;
                }
            }
        }
        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Both values must parse to exactly four numbers. Each experimental number must equal the
     * control number plus 3 at positions 0 and 2, and plus 2 at positions 1 and 3. For example,
     * control "10,20,30,40" with experimental "13,22,33,42" is ignored, while experimental
     * "13,22,33,43" gives UnknownDifference. The loop stops at the first mismatch.
     */
    private DifferenceLevel compareCcnExtents(String experimentalValue, String controlValue) {
        List<Integer> experimentalExtents = getExtents(experimentalValue);
        List<Integer> controlExtents = getExtents(controlValue);
        if ((experimentalExtents.size() == 4) && (controlExtents.size() == 4)) { //this is almost certainly the case
            boolean areEqual = true;
            for (int i = 0; (i < 4) && areEqual; i++) {
                // The starting value of 3 is overwritten on every pass by the parity test below.
                int difference = 3;
                if (i % 2 == 0)
                    difference = 3;
                else
                    difference = 2;
                // The right side is an int, so the left Integer is unboxed and the two values are
                // compared numerically.
                areEqual = (experimentalExtents.get(i) == controlExtents.get(i) + difference);
            }
            return areEqual ? DifferenceLevel.IgnoredDifference : DifferenceLevel.UnknownDifference;
        }
        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Splits on commas and parses each token. A token with surrounding spaces, such as " 2" in "1,
     * 2", or any non-numeric token throws NumberFormatException. An empty string gives an empty
     * list.
     */
    private List<Integer> getExtents(String value) {
        List<Integer> extents = new ArrayList<Integer>();
        StringTokenizer tokenizer = new StringTokenizer(value, ",");
        while (tokenizer.hasMoreTokens()) {
            extents.add(new Integer(tokenizer.nextToken()));
        }
        return extents;
    }

    /**
     * Differences in the order of children are never hidden for this version pair.
     */
    public DifferenceLevel getDifferenceLevelForOrderedChildrenDifference(Element controlElement, List controlChildren, Element experimentalElement, List experimentalChildren, ComparisonFeature comparisonFeature) {
        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Only a missing control defaults element for m$stata$ieee is ignored.
     */
    public DifferenceLevel getDifferenceLevelForDefaultDifference(String microblockDefinition, Element experimentalDefaultsElement, Element controlDefaultsElement) {
        if (controlDefaultsElement == null) {
            if (microblockDefinition.equals("m$stata$ieee"))
                return DifferenceLevel.IgnoredDifference;
        }
        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Exact comparison, so callers pass a lowercased name, as checkForSpecialExtents does.
     */
    static public boolean isTextShapedMicroblock(String definitionName){
        return definitionName.equals("m$bdtx1") || definitionName.equals("m$batx1");
    }

    /**
     * Returns the text after the last '/', or the whole string when there is no slash. For
     * example, "/defs/cbs/m$ccnalm" gives "m$ccnalm", and "abc/" gives an empty string. Case is
     * left unchanged.
     */
    static public String getLogicBuilderDefinitionName(String compiledDefinitionName) {
        int indexOfLastSlash = compiledDefinitionName.lastIndexOf('/');
        if (indexOfLastSlash == -1)
            return compiledDefinitionName;
        return compiledDefinitionName.substring(indexOfLastSlash+1);
    }

    /**
     * True for the four active and inactive state text properties, and only on m$mbbv and m$mbbo.
     * Both missing-value methods use it.
     */
    private boolean isFixedStateText(String microblockDefinition, String expression) {
        if (("m$mbbv".equals(microblockDefinition) || "m$mbbo".equals(microblockDefinition)) &&
                ("State_Text/Active_Text.gcp-text".equals(expression) || "State_Text/Inactive_Text.gcp-text".equals(expression) ||
                        "State_Text/Active_Text.value".equals(expression) || "State_Text/Inactive_Text.value".equals(expression))) {
            return true;
        }
        return false;
    }
}
