/*
 * Assigns a DifferenceLevel to each difference found between a control compiled output and an
 * experimental one. The levels are IgnoredCaseDifference, IgnoredDifference, or UnknownDifference
 * when no rule applies. The constructor fills a set of lookup lists and maps keyed by microblock
 * definition or GQL expression, and these are only read afterwards. Each public method is called
 * by the comparison engine for one kind of difference, such as an attribute value, a missing
 * default, or a missing child. Each tries its rules in a fixed order and returns at the first
 * match. Extents, icon URLs and compiled-definition lookups are delegated to private and static
 * helpers.
 */
package com.callazo.logicbuilder.foundation.test.compilecomparison.differences;

import com.callazo.logicbuilder.foundation.interfaces.Librarian;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.CompiledProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * Every public classification method reads the collections below, so the constructor must fill
 * them before the first query.
 */
public class LogicBuilderFourZeroDifferenceHandler implements ComparisonDifferenceHandler
{
    /**
     * Definitions for which a missing object_identifier or object_identifier.is-value-user-preset
     * default in the control output is ignored; matched with List.contains, so definition case
     * matters.
     */
    private List<String> microblocksWithObjectIDs = new ArrayList<String>();
    /**
     * Maps a nested object-identifier expression to the definitions for which its absence from the
     * control output is ignored; keyed by the exact expression, so a single expression can cover
     * several definitions.
     */
    private HashMap<String,String[]> additionalObjectIDExpressions = new HashMap<String,String[]>();
    /**
     * Definitions for which trend_log/historical_trending_enable, or any expression ending in
     * days_to_keep_historical_trends, is ignored when missing from the control output.
     */
    private List<String> microblocksWithHistoricalTrending = new ArrayList<String>();
    /**
     * Maps further trend expressions to the definitions they apply to, in the same way as
     * additionalObjectIDExpressions.
     */
    private HashMap<String,String[]> additionalTrendHistorianExpressions = new HashMap<String,String[]>();
    /**
     * Definitions whose present_value.display-resolution or current_value.display-resolution
     * default is ignored when missing from the control output.
     */
    private List<String> microblocksWithDisplayResolution = new ArrayList<String>();
    /**
     * Expressions of m$ccnsp that are ignored when missing from the experimental output.
     */
    private List<String> unusedCarrierSetpointExpressions = new ArrayList<String>();
    /**
     * Maps a definition to the reference names whose default values may differ only in letter
     * case.
     */
    private HashMap<String,String[]> ignoredCaseMicroblockDefaultValuesMap = new HashMap<String,String[]>();
    /**
     * Definitions whose .display-name default is ignored when missing from the control output.
     */
    private List<String> microblocksWithDisplayNames = new ArrayList<String>();
    /**
     * Expression whose second occurrence within one m$ccnapt microblock is ignored when missing
     * from the experimental output.
     */
    private static final String EVENT_ENABLE_TO_NORMAL = "Event_Enable/To_Normal";
    /**
     * The only file name an experimental icon URL may end with for an icon URL difference to be
     * ignored.
     */
    private static final String EQUIPMENT_PNG = "equipment.png";
    /**
     * Filled by a static helper in the constructor; consulted for expressions missing from the
     * control output, while the removed map is consulted for expressions missing from the
     * experimental output.
     */
    private IgnoredGQLPropertiesMap ignoredAddedGQLPropertiesMap = new IgnoredGQLPropertiesMap();
    private IgnoredGQLPropertiesMap ignoredRemovedGQLPropertiesMap = new IgnoredGQLPropertiesMap();
    /**
     * Asked first in getMicroblockDefaultValuesDifferenceLevel; any answer other than
     * UnknownDifference from it wins over the rules here.
     */
    private CommonEquipmentDifferenceHandler commonEquipmentDifferenceHandler = new CommonEquipmentDifferenceHandler();

    /**
     * Fills every lookup table. Each initializer writes only its own collections, so their
     * relative order does not matter, but all of them must run here because no method fills a
     * table lazily.
     */
    LogicBuilderFourZeroDifferenceHandler()
    {
        this.initializeMicroblocksWithObjectIDs();
        this.initializeMicroblocksWithTrending();
        this.initializeUnusedCarrierSetpointProperties();
        this.initializeIgnoredCaseMicroblockDefaultValues();
        this.initializeMicroblocksWithDisplayNames();
        this.initializeMicroblocksWithDisplayResolution();
        LogicBuilderThreeZeroEquipmentExportDifferenceHandler.initializeIgnoredPropertiesFor4ZeroAndEarlier( this.ignoredAddedGQLPropertiesMap, this.ignoredRemovedGQLPropertiesMap );
    }

    /**
     * Human-readable label for this handler, presumably shown wherever handlers are listed.
     */
    public String toString()
    {
        return "3.0 Eikon to 4.0 LogicBuilder .logic (internal equipment)";
    }

    /**
     * The compile version whose output this handler's rules are written for.
     */
    public CompileVersion getCompileVersion()
    {
        return CompileVersion.FourZero;
    }

    /**
     * Builds the object-identifier tables. The list covers the plain expressions for whole
     * definitions. The map covers expressions prefixed with a sub-path, and only for the
     * definitions named in each entry.
     */
    private void initializeMicroblocksWithObjectIDs()
    {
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
        // Example: if "zone_temp/object_identifier" is missing from the control output for m$rsf,
        // the lookup yields { m$rs, m$rsf }, contains finds m$rsf, and the difference is ignored.
        this.additionalObjectIDExpressions.put("flow_input/object_identifier", new String[] { "m$flowx1", "m$baf" } );
        this.additionalObjectIDExpressions.put("flow_input/object_identifier.is-value-user-preset", new String[] { "m$flowx1", "m$baf" } );
        this.additionalObjectIDExpressions.put("flow_setpoint/object_identifier", new String[] { "m$flowx1" } );
        this.additionalObjectIDExpressions.put("flow_setpoint/object_identifier.is-value-user-preset", new String[] { "m$flowx1" } );
        this.additionalObjectIDExpressions.put("fan_control/object_identifier", new String[] { "m$flowx1" } );
        this.additionalObjectIDExpressions.put("fan_control/object_identifier.is-value-user-preset", new String[] { "m$flowx1" } );
        this.additionalObjectIDExpressions.put("damper_cycle_count/object_identifier", new String[] { "m$flowx1" } );
        this.additionalObjectIDExpressions.put("damper_cycle_count/object_identifier.is-value-user-preset", new String[] { "m$flowx1" } );
        this.additionalObjectIDExpressions.put("zone_temp/object_identifier", new String[] { "m$rs", "m$rsf" } );
        this.additionalObjectIDExpressions.put("zone_temp/object_identifier.is-value-user-preset", new String[] { "m$rs", "m$rsf" } );
        this.additionalObjectIDExpressions.put("override_time_remaining/object_identifier", new String[] { "m$rs", "m$rsf" } );
        this.additionalObjectIDExpressions.put("override_time_remaining/object_identifier.is-value-user-preset", new String[] { "m$rs", "m$rsf" } );
        this.additionalObjectIDExpressions.put("object_identifier.is-value-user-presetoverride_time_remaining/object_identifier.is-value-user-preset", new String[] { "m$rsf" } );
        this.additionalObjectIDExpressions.put("flow_tab/object_identifier", new String[] { "m$baf" } );
        this.additionalObjectIDExpressions.put("flow_tab/object_identifier.is-value-user-preset", new String[] { "m$baf" } );
    }

    /**
     * Builds the trending tables. The list is matched against the fixed trend_log expression and
     * the days_to_keep suffix. The map lists other exact trend expressions per definition.
     */
    private void initializeMicroblocksWithTrending()
    {
        microblocksWithHistoricalTrending.add("m$baix1");
        microblocksWithHistoricalTrending.add("m$bbix1");
        microblocksWithHistoricalTrending.add("m$btlox1");
        microblocksWithHistoricalTrending.add("m$bptax1");
        microblocksWithHistoricalTrending.add("m$baox1");
        microblocksWithHistoricalTrending.add("m$bbox1");
        microblocksWithHistoricalTrending.add("m$bfmx1");
        microblocksWithHistoricalTrending.add("m$bpwmx1");
        microblocksWithHistoricalTrending.add("m$flowx1");
        microblocksWithHistoricalTrending.add("m$lstatx1");
        microblocksWithHistoricalTrending.add("m$rs");
        microblocksWithHistoricalTrending.add("m$rsf");
        microblocksWithHistoricalTrending.add("m$baf");
        microblocksWithHistoricalTrending.add("m$bdtx1");
        microblocksWithHistoricalTrending.add("m$batx1");
        microblocksWithHistoricalTrending.add("m$bdt2x1");
        microblocksWithHistoricalTrending.add("m$bat2x1");
        microblocksWithHistoricalTrending.add("m$ccnapt");
        microblocksWithHistoricalTrending.add("m$ccnbpt");
        // The bare key without a trend_log prefix applies only to the four definitions listed, not
        // to the whole trending list.
        this.additionalTrendHistorianExpressions.put("historical_trending_enable", new String[] { "m$bdtx1", "m$batx1", "m$bdt2x1", "m$bat2x1" } );
        this.additionalTrendHistorianExpressions.put("flow_input/flow_input_trend/historical_trending_enable", new String[] { "m$flowx1" } );
        this.additionalTrendHistorianExpressions.put("flow_input/trend_log/historical_trending_enable", new String[] { "m$baf" } );
        this.additionalTrendHistorianExpressions.put("flow_setpoint/trend_log/historical_trending_enable", new String[] { "m$flowx1" } );
        this.additionalTrendHistorianExpressions.put("fan_control/trend_log/historical_trending_enable", new String[] { "m$flowx1" } );
        this.additionalTrendHistorianExpressions.put("damper_cycle_count/trend_log/historical_trending_enable", new String[] { "m$flowx1" } );
        this.additionalTrendHistorianExpressions.put("zone_temp/trend_log/historical_trending_enable", new String[] { "m$rs", "m$rsf" } );
    }

    /**
     * Expressions compared exactly, against m$ccnsp only, in
     * getDifferenceLevelForMissingDefaultValuesFromExperimental.
     */
    private void initializeUnusedCarrierSetpointProperties()
    {
        this.unusedCarrierSetpointExpressions.add("Heating_Alarm_Respond");
        this.unusedCarrierSetpointExpressions.add("Dark_Blue_Respond");
        this.unusedCarrierSetpointExpressions.add("Light_Blue_Respond");
        this.unusedCarrierSetpointExpressions.add("Yellow_Respond");
        this.unusedCarrierSetpointExpressions.add("Orange_Respond");
        this.unusedCarrierSetpointExpressions.add("Cooling_Alarm_Respond");
    }

    /**
     * Only these two definitions get case-insensitive default matching, and only for the two
     * reference names given.
     */
    private void initializeIgnoredCaseMicroblockDefaultValues()
    {
        this.ignoredCaseMicroblockDefaultValuesMap.put("m$wireld", new String[] { "BGND", "ENDD" } );
        this.ignoredCaseMicroblockDefaultValuesMap.put("m$wirela", new String[] { "BGND", "ENDD" } );
    }

    /**
     * Definitions checked against the .display-name expression; the expression match is
     * case-insensitive, but the definition match is not.
     */
    private void initializeMicroblocksWithDisplayNames()
    {
        this.microblocksWithDisplayNames.add("m$baix1");
        this.microblocksWithDisplayNames.add("m$bbix1");
        this.microblocksWithDisplayNames.add("m$btlox1");
        this.microblocksWithDisplayNames.add("m$bptax1");
        this.microblocksWithDisplayNames.add("m$gaix1");
        this.microblocksWithDisplayNames.add("m$gai2x1");
        this.microblocksWithDisplayNames.add("m$gbix1");
        this.microblocksWithDisplayNames.add("m$gbi2x1");
        this.microblocksWithDisplayNames.add("m$mbai");
        this.microblocksWithDisplayNames.add("m$mbbi");
        this.microblocksWithDisplayNames.add("m$mbmsi");
        this.microblocksWithDisplayNames.add("m$mbao");
        this.microblocksWithDisplayNames.add("m$mbbo");
        this.microblocksWithDisplayNames.add("m$mbmso");
        this.microblocksWithDisplayNames.add("m$mbav");
        this.microblocksWithDisplayNames.add("m$mbbv");
        this.microblocksWithDisplayNames.add("m$mbmsv");
        this.microblocksWithDisplayNames.add("m$mbcal");
        this.microblocksWithDisplayNames.add("m$mbtrend");
        this.microblocksWithDisplayNames.add("m$mbsched$multistate");
        this.microblocksWithDisplayNames.add("m$mbsched$binary");
        this.microblocksWithDisplayNames.add("m$mbee");
        this.microblocksWithDisplayNames.add("m$mbnc");
        this.microblocksWithDisplayNames.add("m$mbprg");
        this.microblocksWithDisplayNames.add("m$mbdev");
        this.microblocksWithDisplayNames.add("m$polltot");
        this.microblocksWithDisplayNames.add("m$pollavg");
        this.microblocksWithDisplayNames.add("m$pollmin");
        this.microblocksWithDisplayNames.add("m$pollmax");
        this.microblocksWithDisplayNames.add("m$bbvpx1");
        this.microblocksWithDisplayNames.add("m$bavpx1");
        this.microblocksWithDisplayNames.add("m$bmsvpx1");
        this.microblocksWithDisplayNames.add("m$bclockx1");
        this.microblocksWithDisplayNames.add("m$bmsclockx1");
        this.microblocksWithDisplayNames.add("m$baox1");
        this.microblocksWithDisplayNames.add("m$bbox1");
        this.microblocksWithDisplayNames.add("m$bpwmx1");
        this.microblocksWithDisplayNames.add("m$flowx1");
        this.microblocksWithDisplayNames.add("m$lstatx1");
        this.microblocksWithDisplayNames.add("m$rs");
        this.microblocksWithDisplayNames.add("m$rsf");
        this.microblocksWithDisplayNames.add("m$baf");
        this.microblocksWithDisplayNames.add("m$anox1");
        this.microblocksWithDisplayNames.add("m$ano2x1");
        this.microblocksWithDisplayNames.add("m$bnox1");
        this.microblocksWithDisplayNames.add("m$bno2x1");
        this.microblocksWithDisplayNames.add("m$bbvsx1");
        this.microblocksWithDisplayNames.add("m$bavsx1");
        this.microblocksWithDisplayNames.add("m$bmsvsx1");
        this.microblocksWithDisplayNames.add("m$bdtx1");
        this.microblocksWithDisplayNames.add("m$batx1");
        this.microblocksWithDisplayNames.add("m$eventx1");
        this.microblocksWithDisplayNames.add("m$btloclockx1");
        this.microblocksWithDisplayNames.add("m$wireld");
        this.microblocksWithDisplayNames.add("m$wirela");
        this.microblocksWithDisplayNames.add("m$bdt2x1");
        this.microblocksWithDisplayNames.add("m$bat2x1");
        this.microblocksWithDisplayNames.add("m$bfmx1");
        this.microblocksWithDisplayNames.add("m$ccndev");
        this.microblocksWithDisplayNames.add("m$ccnbv");
        this.microblocksWithDisplayNames.add("m$ccnav");
        this.microblocksWithDisplayNames.add("m$ccnbpt");
        this.microblocksWithDisplayNames.add("m$ccnapt");
        this.microblocksWithDisplayNames.add("m$ccnalm");
        this.microblocksWithDisplayNames.add("m$ccntxt");
        this.microblocksWithDisplayNames.add("m$ccnsch");
        this.microblocksWithDisplayNames.add("m$ccnsw");
    }

    /**
     * Definitions checked against the two display-resolution expressions in the
     * missing-from-control rules.
     */
    private void initializeMicroblocksWithDisplayResolution()
    {
        this.microblocksWithDisplayResolution.add("m$bavsx1");
        this.microblocksWithDisplayResolution.add("m$anox1");
        this.microblocksWithDisplayResolution.add("m$ano2x1");
        this.microblocksWithDisplayResolution.add("m$gaix1");
        this.microblocksWithDisplayResolution.add("m$gai2x1");
        this.microblocksWithDisplayResolution.add("m$stata$ieee");
        this.microblocksWithDisplayResolution.add("m$slew");
        this.microblocksWithDisplayResolution.add("m$integ");
        this.microblocksWithDisplayResolution.add("m$wirela");
        this.microblocksWithDisplayResolution.add("m$ccnav");
        this.microblocksWithDisplayResolution.add("m$ccnapt");
        this.microblocksWithDisplayResolution.add("m$polltot");
        this.microblocksWithDisplayResolution.add("m$pollavg");
        this.microblocksWithDisplayResolution.add("m$pollmax");
        this.microblocksWithDisplayResolution.add("m$pollmin");
    }

    /**
     * Rules are tried top to bottom and the first that returns wins; a rule whose inner condition
     * fails falls through to the next one. "pgid" is classed as a case difference whatever the two
     * values are. If nothing matches, checkForSpecialExtents decides, and it returns
     * UnknownDifference when its own cases do not apply.
     */
    public DifferenceLevel getAttributeValuesDifferenceLevel(String attribute, String experimentalValue, String controlValue, Element controlElement, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement, String microblockDefinition)
    {
        if ( "pgid".equals( attribute ) )
        {
            return DifferenceLevel.IgnoredCaseDifference;
        }
        // Reference names and targets that differ only in letter case are ignored; any other
        // difference in them continues to the later rules.
        if ( ( "reference-name".equals( attribute ) ) || ( "target".equals( attribute ) ))
        {
            if ( experimentalValue.equalsIgnoreCase( controlValue ) )
                return DifferenceLevel.IgnoredCaseDifference;
        }
        // On the microblock root, the definition is compared case-insensitively, and mb-uid
        // differences are ignored outright.
        if ( comparisonFeature == ComparisonFeature.MicroblockRoot )
        {
            if ( attribute.equals( "definition" ) )
            {
                if ( experimentalValue.equalsIgnoreCase( controlValue ) )
                    return DifferenceLevel.IgnoredCaseDifference;
            }
            else if ( attribute.equals("mb-uid") )
            {
                return DifferenceLevel.IgnoredDifference;
            }
        }
        // Reads the definition attribute from the control element, so for gcp-text that element
        // must carry one. For m$ccntxt, the difference is ignored only when the control value is
        // empty and the experimental value is not. For m$ccnsw, every gcp-text difference is
        // ignored.
        if ( attribute.equals( "gcp-text" ) )
        {
            String definition = controlElement.getAttributeValue( "definition" );
            if ( definition.equalsIgnoreCase( "/defs/cbs/m$ccntxt" ) )
            {
                if ( (controlValue.equals("")) && (!experimentalValue.equals(""))  )
                {
                    return DifferenceLevel.IgnoredDifference;
                }
            }
            else if ( definition.equalsIgnoreCase( "/defs/cbs/m$ccnsw" ) )
            {
                return DifferenceLevel.IgnoredDifference;
            }
        }
        // All five conditions must hold. These are: an edit-privilege comparison, the "def"
        // definition, an empty OCL in the control microblock, the value attribute, and an
        // experimental value of "101". The difference is then ignored only for a control value of
        // "" or "95".
        if ( ( comparisonFeature == ComparisonFeature.EditPrivilege ) && ( "def".equals( microblockDefinition ) ) && ( LogicBuilderThreeZeroEquipmentExportDifferenceHandler.isEmptyOCL( controlMicroblockElement ) ) && ( attribute.equals( "value" ) ) && ( experimentalValue.equals( "101" ) ) )
        {
            if ( ( controlValue.equals( "" ) ) || ( controlValue.equals( "95" ) ) )
            {
                return DifferenceLevel.IgnoredDifference;
            }
        }
        // Icon URL differences are decided entirely by the helper and never reach the extents
        // check.
        if ( ( controlElement.getName().equals( "ICON" ) ) && ( "url".equals( attribute ) ) )
        {
            return this.getDifferenceLevelForIconURLDifferences( controlValue, experimentalValue );
        }

        return this.checkForSpecialExtents( controlElement, experimentalValue, controlValue );
    }

    /**
     * Example: control "/%system/programs/a.png" with experimental
     * "/%system/programs/equipment.png" is ignored. The same experimental value against control
     * "/other/a.png", or any other experimental file name, gives UnknownDifference.
     */
    private DifferenceLevel getDifferenceLevelForIconURLDifferences( String controlValue, String experimentalValue )
    {
        if ( !( experimentalValue.equals( "/%system/programs/" + LogicBuilderFourZeroDifferenceHandler.EQUIPMENT_PNG ) ) )
        {
            return DifferenceLevel.UnknownDifference;
        }
        
        if ( !( controlValue.startsWith( "/%system/programs/" ) ) )
        {
            return DifferenceLevel.UnknownDifference;
        }
        else
        {
            return DifferenceLevel.IgnoredDifference;
        }
    }

    /**
     * Rules are applied in this order: the common equipment handler, expression case, the m$flowx1
     * value pair, the per-definition reference names from ignoredCaseMicroblockDefaultValuesMap,
     * and finally the modeled-microblock helper. Anything else is UnknownDifference.
     */
    public DifferenceLevel getMicroblockDefaultValuesDifferenceLevel(String microblockReferenceName, String microblockDefinition, String attribute, String experimentalValue, String controlValue, boolean isCaseSensitive, Element controlElement)
    {
        DifferenceLevel commonEquipmentDifferenceLevel = this.commonEquipmentDifferenceHandler.checkDifferenceLevel( experimentalValue, controlValue, controlElement );
        if ( !( commonEquipmentDifferenceLevel.equals( DifferenceLevel.UnknownDifference ) ) )
            return commonEquipmentDifferenceLevel;

        if ( attribute.equals( "expression" ) )
        {
            if ( experimentalValue.equalsIgnoreCase( controlValue ) )
                return DifferenceLevel.IgnoredCaseDifference;
        }
        // For m$flowx1, only the exact pair control "125" with experimental "129" is ignored; the
        // reverse pair is not.
        if ( "m$flowx1".equals( microblockDefinition ) )
        {
            if ( "125".equals( controlValue ) && ( "129".equals( experimentalValue ) ) )
                return DifferenceLevel.IgnoredDifference;
        }

        // Only m$wireld and m$wirela have entries. A control element without a reference-name
        // never matches, because contains compares each entry to it with equals.
        String[] referenceNames = this.ignoredCaseMicroblockDefaultValuesMap.get( microblockDefinition );
        if ( referenceNames != null )
        {
            String referenceName = controlElement.getAttributeValue( "reference-name" );
            if ( this.contains( referenceNames, referenceName ) && ( experimentalValue.equalsIgnoreCase( controlValue ) ) )
                return DifferenceLevel.IgnoredCaseDifference;
        }

        // Left to the helper, which decides from the definition and the control element alone,
        // whatever the values are.
        if( ModeledMicroblockDifferenceHelper.shouldIgnore( microblockDefinition, controlElement ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Rules are tried in order. The else-if chain starting at the m$ccnspc test stops at the first
     * branch whose outer condition holds, even if that branch's inner test then fails. For
     * example, "Address.is-readonly" with m$gai2x1 enters the Address branch, misses its list, and
     * skips every later branch. Expressions not handled by a rule are ignored unless they are
     * existing compiled properties of the definition.
     */
    public DifferenceLevel getDifferenceLevelForMissingDefaultValuesFromControl(String microblockDefinition, Element defaultElement, String expression, Librarian librarian)
    {
         // The expression is matched ignoring case, but the definition must match a list entry
         // exactly.
         if ( (expression.equalsIgnoreCase( "object_identifier.is-value-user-preset" ) || (expression.equalsIgnoreCase( "object_identifier" ))) && microblocksWithObjectIDs.contains( microblockDefinition ) )
         {
            return DifferenceLevel.IgnoredDifference;
         }
        // The same local is reused for the trend map below; a null lookup means the expression has
        // no extra definitions.
        String[] definitions = this.additionalObjectIDExpressions.get( expression );
        if ( definitions != null )
        {
            if ( this.contains( definitions, microblockDefinition ) )
            {
                return DifferenceLevel.IgnoredDifference;
            }
        }
        // Matches the exact trend_log expression, or any expression ending in
        // days_to_keep_historical_trends, such as "trend_log/days_to_keep_historical_trends".
        if ( (expression.equals( "trend_log/historical_trending_enable" ) || expression.endsWith( "days_to_keep_historical_trends" )) && microblocksWithHistoricalTrending.contains( microblockDefinition ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        definitions = this.additionalTrendHistorianExpressions.get( expression );
        if ( definitions != null )
        {
            if ( this.contains( definitions, microblockDefinition ) )
            {
                return DifferenceLevel.IgnoredDifference;
            }
        }
        // Only the two Display_Option_Flags expressions of m$rsf are ignored here.
        if ( ( microblockDefinition.equals( "m$rsf" ) ) && ( ( expression.equals( "Display_Option_Flags/disab_info_button" ) || ( expression.equals( "Display_Option_Flags/disab_idle_display" ) )) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
         // State_Text.gcp-text is ignored only for these six definitions.
         if ( (expression.equals( "State_Text.gcp-text" )) &&
                ( ( microblockDefinition.equals( "m$mbmsi" ) ) ||
                  ( microblockDefinition.equals( "m$mbmso" ) ) ||
                  ( microblockDefinition.equals( "m$mbmsv" ) ) ||
                  ( microblockDefinition.equals( "m$bmsvpx1" ) ) ||
                  ( microblockDefinition.equals( "m$bmsvsx1" ) ) ||
                  ( microblockDefinition.equals( "m$bmsclockx1" ) )
                ))
         {
            return DifferenceLevel.IgnoredDifference;
         }
         if ( (expression.equals( "present_value.is-readonly" )) && ( ( microblockDefinition.equals( "m$ccnbv" ) ) || ( microblockDefinition.equals( "m$ccnav" ) ) || ( microblockDefinition.equals( "m$ccnbpt" ) ) || ( microblockDefinition.equals( "m$ccnapt" ) ) ) )
         {
            return DifferenceLevel.IgnoredDifference;
         }
        // Start of the first-match chain described above; from here on, entering a branch ends the
        // chain.
        if ( (microblockDefinition.equals( "m$ccnspc" )) && ( ( expression.equals( "Cooling_Capacity" ) ) || ( expression.equals( "Heating_Capacity" ) ) || ( expression.equals( "Cooling_Design_Temp" ) ) || ( expression.equals( "Heating_Design_Temp" ) ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ".display-name".equalsIgnoreCase( expression ) && this.microblocksWithDisplayNames.contains( microblockDefinition ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( expression.equals( "present_value.display-resolution" ) || expression.equals( "current_value.display-resolution" ) ) && this.microblocksWithDisplayResolution.contains( microblockDefinition ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( "ccn_path.is-readonly".equals( expression ) && ( ( microblockDefinition.equals( "m$ccnbv" ) ) || ( microblockDefinition.equals( "m$ccnav" ) ) || ( microblockDefinition.equals( "m$ccnbpt" ) ) || ( microblockDefinition.equals( "m$ccnapt" ) ) || ( microblockDefinition.equals( "m$ccntxt" ) ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( "ccn_device_path.is-readonly".equals( expression ) ) && ( microblockDefinition.equals( "m$ccnalm" ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( "Address.is-readonly".equals( expression ) )
        {
            if ( ( microblockDefinition.equals( "m$gaix1" ) ) || ( microblockDefinition.equals( "m$gbix1" ) ) || ( microblockDefinition.equals( "m$anox1" ) ) || ( microblockDefinition.equals( "m$ano2x1" ) ) || ( microblockDefinition.equals( "m$bnox1" ) ) || ( microblockDefinition.equals( "m$bno2x1" ) ) )
            {
                return DifferenceLevel.IgnoredDifference;
            }
        }
        else if ( ( microblockDefinition.equals("m$gai2x1") ) || ( microblockDefinition.equals("m$gbi2x1") ) ) 
        {
            if ( ( "Primary/Address.is-readonly".equals(expression) ) || ( "Secondary/Address.is-readonly".equals( expression) ) )
                return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( "present_value.is-readonly".equals( expression ) ) && ( ( "m$ccnbv".equals( microblockDefinition ) ) || ( "m$ccnav".equals( microblockDefinition ) ) || ( "m$ccnbpt".equals( microblockDefinition ) ) || ( "m$ccnapt".equals( microblockDefinition ) ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( ( "m$ccnbpt".equals(microblockDefinition) ) || ( "m$ccnapt".equals( microblockDefinition ) ) ) && 
                  ( ( "trend_log/days_to_keep_historical_trends".equals(expression) ) ||
                    ( "writable".equals( expression ) ) ||
                    ( "fixed_force_level".equals( expression ) ) ||
                    ( "direct_write_enabled".equals( expression ) ) ||
                    ( "direct_write_force_level".equals( expression ) ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( "m$ccndev".equals(microblockDefinition) ) && ( "element".equals(expression) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( "m$pollavg".equals(microblockDefinition) ) && ( ( "avsaddress.maxlength".equals(expression) ) || ( "item_status.maxlength".equals(expression) ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
            else if ( ( expression.startsWith( "profile_name." ) ) &&
                ( ( microblockDefinition.equals( "m$mbmsi" ) ) || 
                  ( microblockDefinition.equals( "m$mbprg" ) ) ||
                  ( microblockDefinition.equals( "m$mbnc" ) ) ||
                  ( microblockDefinition.equals( "m$mbtrend" ) ) ||
                  ( microblockDefinition.equals( "m$mbsched$multistate" ) ) ||
                  ( microblockDefinition.equals( "m$mbsched$binary" ) ) ||
                  ( microblockDefinition.equals( "m$mbmsi" ) ) || 
                  ( microblockDefinition.equals( "m$mbmso" ) ) ||
                  ( microblockDefinition.equals( "m$mbmsv" ) )
                ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( expression.startsWith( "event_time_stamps." ) ) &&
                ( ( microblockDefinition.equals( "m$mbmsi" ) ) || 
                  ( microblockDefinition.equals( "m$mbtrend" ) ) ||
                  ( microblockDefinition.equals( "m$mbmsv" ) ) ||
                  ( microblockDefinition.equals( "m$mbmso" ) ) ||
                  ( microblockDefinition.equals( "m$mbmsi" ) )
                ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( expression.startsWith( "last_notify_record." ) ) && ( microblockDefinition.equals( "m$mbtrend" ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( microblockDefinition.equals( "m$mbsched$multistate" ) ) || ( microblockDefinition.equals( "m$mbsched$binary" ) ) )
        {
            if ( ( expression.startsWith( "schedule_default." ) ) || ( expression.startsWith( "status_flags." ) ) || ( expression.startsWith( "out_of_service." ) ) )
            {
                return DifferenceLevel.IgnoredDifference;
            }
        }
        else if ( ( "triggermode".equals(expression) ) && ( ( "m$ano2x1".equals(microblockDefinition) ) || ( "m$bno2x1".equals(microblockDefinition) ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( this.isFixedStateText( microblockDefinition, expression ) )
        {
            return DifferenceLevel.IgnoredDifference;            
        }
        
        // Expressions listed as added for this definition in the GQL table are ignored.
        if ( ignoredAddedGQLPropertiesMap.isIgnoredPropery(microblockDefinition, expression) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        // An existing compiled property missing from the control output is reported as
        // UnknownDifference, so the caller treats it as a real difference.
        if ( ExistingMicroblockProperties.isExistingCompiledProperty(microblockDefinition, expression) )
        {
            return DifferenceLevel.UnknownDifference;
        }

        // Properties that are not existing compiled properties are ignored.
        return DifferenceLevel.IgnoredDifference;
    }

    /**
     * Rules are tried in order, and the first match returns IgnoredDifference. Unlike the
     * control-side method, there is no final catch-all, so an unmatched expression gives
     * UnknownDifference.
     */
    public DifferenceLevel getDifferenceLevelForMissingDefaultValuesFromExperimental(String microblockDefinition, Element defaultElement, String expression)
    {
        // Matches only m$ccnsp with one of the six exact expressions in
        // unusedCarrierSetpointExpressions.
        if ( ( microblockDefinition.equals( "m$ccnsp" ) ) && this.unusedCarrierSetpointExpressions.contains( expression ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        
        else if ( isTheSecondEventEnableToNormal( microblockDefinition, defaultElement, expression ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        else if ( this.isFixedStateText( microblockDefinition, expression ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        else if ( ( microblockDefinition.equals( "m$mbee" ) ) && 
              ( ( expression.startsWith( "Process_Identifier." ) ) || ( expression.startsWith( "Recipient." ) ) || ( expression.startsWith( "Issue_Confirmed_Notifications." ) ) || ( expression.startsWith( "Priority." ) )  ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        else if ( ( microblockDefinition.equals( "m$mbnc" ) ) && ( ( expression.startsWith( "Object_Identifier." ) ) || ( expression.startsWith( "Object_Type." ) ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        else if ( ( ( "m$mbsched$binary".equals( microblockDefinition ) ) || ( "m$mbsched$multistate".equals( microblockDefinition ) ) ) && ( "List_Of_Object_Property_References.is-absent".equalsIgnoreCase( expression ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        // Expressions listed as removed for this definition in the GQL table are ignored.
        if ( ignoredRemovedGQLPropertiesMap.isIgnoredPropery(microblockDefinition, expression) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        return DifferenceLevel.UnknownDifference;
    }

    /**
     * True only for m$mbbv or m$mbbo together with one of the four exact Active_Text or
     * Inactive_Text expressions, gcp-text or value.
     */
    private boolean isFixedStateText( String microblockDefinition, String expression )
    {
        return ( ( "m$mbbv".equals( microblockDefinition ) ) || ( "m$mbbo".equals( microblockDefinition ) ) ) &&
               ( ( "State_Text/Active_Text.gcp-text".equals( expression ) ) ||
                 ( "State_Text/Inactive_Text.gcp-text".equals( expression ) ) ||
                 ( "State_Text/Active_Text.value".equals( expression) ) ||
                 ( "State_Text/Inactive_Text.value".equals( expression ) ) );
    }

    /**
     * Edit-privilege children of "def" are ignored only when the control microblock's OCL is
     * empty. Property-page-text children of "def" are ignored whatever the OCL holds.
     */
    public DifferenceLevel getDifferenceLevelForMissingMicroblockChildFromControl(String microblockDefinition, Element experimentalElement, String referenceName, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement)
    {
        if ( ( comparisonFeature == ComparisonFeature.EditPrivilege ) && ( "def".equals( microblockDefinition ) ) && ( LogicBuilderThreeZeroEquipmentExportDifferenceHandler.isEmptyOCL( controlMicroblockElement ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( comparisonFeature == ComparisonFeature.PropertyPageText ) && ( "def".equals( microblockDefinition ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Three cases are ignored. The first is a TVars child named "tvars" for any definition. The
     * second is a "property_pages" child of "def" when the control OCL is empty. The third is any
     * Text child of "def" when the control OCL is empty.
     */
    public DifferenceLevel getDifferenceLevelForMissingMicroblockChildFromExperimental(String microblockDefinition, Element controlElement, String referenceName, ComparisonFeature comparisonFeature, Element experimentalMicroblockElement, Element controlMicroblockElement)
    {
        if ( ( comparisonFeature == ComparisonFeature.TVars ) && referenceName.equals( "tvars" ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( comparisonFeature == ComparisonFeature.PropertyPageText ) && ( referenceName.equals( "property_pages" ) ) && ( microblockDefinition.equals( "def" ) ) && ( LogicBuilderThreeZeroEquipmentExportDifferenceHandler.isEmptyOCL( controlMicroblockElement ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }
        else if ( ( comparisonFeature == ComparisonFeature.Text ) && ( "def".equals(microblockDefinition) ) && ( LogicBuilderThreeZeroEquipmentExportDifferenceHandler.isEmptyOCL( controlMicroblockElement ) ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Linear scan with exact equals. A null array gives false, and a null soughtElement never
     * matches. The arrays built in this class contain no null entries, which the equals call on
     * each entry needs.
     */
    private boolean contains(String[] array, String soughtElement)
    {
        if ( array == null )
            return false;

        for(int i=0;i<array.length;++i)
        {
            String arrayElement = array[i];
            if ( arrayElement.equals( soughtElement ) )
                return true;
        }
        return false;
    }

    /**
     * Only the experimental child is inspected; the control child argument is not read. A null
     * experimental child gives UnknownDifference. Otherwise, the difference is ignored only for a
     * BOOL named "metric" or a CHRSTR named "last-edited-by".
     */
    public DifferenceLevel getDifferenceLevelForMissingEquipmentInfoChild(Element controlEquipmentInfoElementChild, Element experimentalEquipmentInfoElementChild)
    {
        if ( experimentalEquipmentInfoElementChild == null )
        {
            return DifferenceLevel.UnknownDifference;
        }

        if ( this.isMatch( experimentalEquipmentInfoElementChild, "BOOL", "metric" ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        if ( this.isMatch( experimentalEquipmentInfoElementChild, "CHRSTR", "last-edited-by" ) )
        {
            return DifferenceLevel.IgnoredDifference;
        }

        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Tag names are compared exactly. An element without a reference-name never matches, since the
     * sought name is compared to null with equals.
     */
    private boolean isMatch( Element element, String soughtTag, String soughtReferenceName )
    {
        if ( !( element.getName().equals( soughtTag ) ) )
        {
            return false;
        }
        String existingReferenceName = element.getAttributeValue( "reference-name" );
        return ( soughtReferenceName.equals( existingReferenceName ) );
    }

    /**
     * Applies only to m$ccnapt with the exact Event_Enable/To_Normal expression. The method walks
     * the CHRSTR siblings of defaultElement in document order, counting those with that expression
     * until it reaches defaultElement by identity. Example: with siblings
     * A(Event_Enable/To_Normal), B(other), C(Event_Enable/To_Normal), and C as defaultElement, the
     * count is 1 on reaching C, so the result is true. For A, the count is 0, so the result is
     * false, and a third occurrence sees 2, also false. Each CHRSTR sibling must have an
     * expression attribute, because equals is called on it.
     */
    private boolean isTheSecondEventEnableToNormal(String microblockDefinition, Element defaultElement, String expression)
    {
        int eventEnableCount = 0;
        if ( ( microblockDefinition.equals( "m$ccnapt" ) ) && ( expression.equals( EVENT_ENABLE_TO_NORMAL ) ) )
        {
            Iterator iterator = ((Element) defaultElement.getParent()).getChildren( "CHRSTR" ).iterator();
            while ( iterator.hasNext() )
            {
                Element element = ( Element ) iterator.next();
                // The count is read before the current element is counted, so it reflects only the
                // siblings that come before it.
                if ( element == defaultElement )
                {
                    if ( eventEnableCount == 1 )
                    {
                        // This is the second of its kind within this microblock.
                        return true;
                    }
                }
                String otherExpression = element.getAttributeValue( "expression" );
                if ( otherExpression.equals( EVENT_ENABLE_TO_NORMAL ) )
                {
                    ++eventEnableCount;
                }
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * Applies only to a control element with reference-name "extents" (any case) whose parent is a
     * BLK. The parent's definition is lowercased and mapped through the helper before comparison.
     * m$ccnalm gets a numeric comparison, text-shaped definitions are ignored, and everything else
     * is UnknownDifference.
     */
    private DifferenceLevel checkForSpecialExtents(Element controlElement, String experimentalValue, String controlValue)
    {
        String referenceName = controlElement.getAttributeValue( "reference-name" );
        if ( "extents".equalsIgnoreCase( referenceName ) )
        {
            Element parent = ( Element ) controlElement.getParent();
            if( "BLK".equalsIgnoreCase( parent.getName() ) )
            {
                String rawDefinition = parent.getAttributeValue( "definition" );
                if ( rawDefinition != null )
                {
                    String definition = LogicBuilderThreeZeroEquipmentExportDifferenceHandler.getLogicBuilderDefinitionName( rawDefinition.toLowerCase() );
                    if ( definition.equals( "m$ccnalm" ) )
                    {
                        return this.compareCcnExtents(experimentalValue,controlValue);
                    }
                    else if ( LogicBuilderThreeZeroEquipmentExportDifferenceHandler.isTextShapedMicroblock( definition ) )
                    {
                        // Extents of text-shaped microblocks are not compared.
                        return DifferenceLevel.IgnoredDifference;
                    }
                }
            }
        }
        return DifferenceLevel.UnknownDifference; 
    }

    /**
     * Both values must parse to exactly four integers, otherwise the result is UnknownDifference.
     * Example: control "10,20,110,60" with experimental "13,22,113,62" matches at every position,
     * so it is ignored. Experimental "13,23,113,62" fails at index 1, which ends the loop.
     */
    private DifferenceLevel compareCcnExtents(String experimentalValue, String controlValue)
    {
        List<Integer> experimentalExtents = this.getExtents(experimentalValue);
        List<Integer> controlExtents = this.getExtents(controlValue);

        if ( ( experimentalExtents.size() != 4 ) || ( controlExtents.size() != 4 ) )
        {
            return DifferenceLevel.UnknownDifference;
        }

        // Experimental extents are expected to exceed the control extents by 3 at even and by 2 at odd positions.
        boolean same = true;
        for(int i=0;(i<4) && same;++i)
        {
            // Indexes 0 and 2 use an offset of 3; indexes 1 and 3 use 2.
            int controlDiff = (i % 2 == 0) ? 3 : 2;
            same = experimentalExtents.get(i).intValue() == ( controlExtents.get(i).intValue() + controlDiff );
        }

        return same ? DifferenceLevel.IgnoredDifference : DifferenceLevel.UnknownDifference;
    }

    /**
     * Splits on commas. StringTokenizer drops empty tokens, so "1,,2" yields two values. Tokens
     * are parsed by the Integer constructor, so surrounding spaces or non-numeric text throw
     * NumberFormatException to the caller.
     */
    private List<Integer> getExtents(String value)
    {
        List<Integer> extents = new ArrayList<Integer>();
        StringTokenizer tokenizer = new StringTokenizer( value, "," );
        while ( tokenizer.hasMoreTokens() )
        {
            String token = tokenizer.nextToken();
            extents.add( new Integer( token ) );
        }
        return extents;
    }

    /**
     * No rule applies to child order in this handler, so every ordering difference is reported.
     */
    public DifferenceLevel getDifferenceLevelForOrderedChildrenDifference(Element controlElement, List controlChildren, Element experimentalElement, List experimentalChildren, ComparisonFeature comparisonFeature)
    {
        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Ignored only when the control output has no defaults element at all and the definition is
     * exactly m$stata$ieee.
     */
    public DifferenceLevel getDifferenceLevelForDefaultDifference(String microblockDefinition, Element experimentalDefaultsElement, Element controlDefaultsElement)
    {
        if ( ( controlDefaultsElement == null ) && ( microblockDefinition.equals( "m$stata$ieee" ) ) )
            
        {
            return DifferenceLevel.IgnoredDifference;
        }
        return DifferenceLevel.UnknownDifference;
    }

    /**
     * Resolves the definition through getDefinitionFromCompiledDefinition, then returns the
     * minimum compile version of the first compiled property whose GQL expression equals
     * gqlExpression exactly. Returns null when no property matches.
     */
    protected CompileVersion getMinimumCompileVersion(String microblockDefinition, String gqlExpression, Librarian librarian)
    {
        MicroblockDefinition definition = getDefinitionFromCompiledDefinition( microblockDefinition, librarian );
        if ( definition == null )
        {
            System.out.println( "null definition: " + microblockDefinition );
        }
        Iterator<CompiledProperty> compiledPropertyIterator = definition.getCompiledProperties().iterator();
        while( compiledPropertyIterator.hasNext() )
        {
            CompiledProperty compiledProperty = compiledPropertyIterator.next();
            if ( compiledProperty.getGqlExpression().equals( gqlExpression ) )
            {
                CompileVersion compileVersion = compiledProperty.getMinimumCompileVersion();
                return compileVersion;
            }
        }
        return null;
    }

    /**
     * Tries an exact lookup first. Only if that gives null, it falls back by lowercase prefix to a
     * base definition, so an unlisted "m$mbsched$..." resolves to m$mbsched$binary, and the
     * m$syssta$ and m$sysvar$ families resolve to their base names. The result is still null when
     * no prefix matches or the fallback is also absent from the librarian.
     */
    public static MicroblockDefinition getDefinitionFromCompiledDefinition( String compiledDefinition, Librarian librarian )
    {
        MicroblockDefinition definition = ( MicroblockDefinition ) librarian.getDefinition( compiledDefinition );
        if ( definition == null )
        {
            if ( compiledDefinition.toLowerCase().startsWith( "m$mbsched$" ) )
            {
                definition = ( MicroblockDefinition ) librarian.getDefinition( "m$mbsched$binary" );
            }
            else if ( compiledDefinition.toLowerCase().startsWith( "m$syssta$" ) )
            {
                definition = ( MicroblockDefinition ) librarian.getDefinition( "m$syssta" );
            }
            else if ( compiledDefinition.toLowerCase().startsWith( "m$sysvar$" ) )
            {
                definition = ( MicroblockDefinition ) librarian.getDefinition( "m$sysvar" );
            }
        }
        return definition;
    }
}
