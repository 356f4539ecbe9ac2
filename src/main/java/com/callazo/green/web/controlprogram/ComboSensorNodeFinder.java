package com.callazo.green.web.controlprogram;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

/**
 * This class encapsulates the location of node within a CoreNode structure
 * that represent various purposes in a  BSCHEDCS or CCNSCHCS microblock.
 * This class provides high level "purpose oriented" accessor methods.
 * This class is intended to hide the use of specific node path strings.
 */
public class ComboSensorNodeFinder {
    public static final String ZONE_TEMP_TAGGED_TYPE = "1";
    public static final String BSCHEDCS_ID = "M$BSCHEDCS";
    public static final String CCNSCHCS_ID = "M$CCNSCHCS";

    public static final String EXT_ACT_SETPT_ADJUST_LIM_PATH = "act_setpt_adjust_lim";
    public static final String ACT_SETPT_ADJ_LIMIT_PATH = "common_cs_pars/setpt_adj_limit";

    CoreEquipmentNode eq;
    CoreNode zone;
    CoreNode setpoint;
    CoreNode schedule;


    /**
     * Scans the direct children once and keeps the last match of each kind, so if two children
     * qualify the later one wins. All three must be found or construction fails, which lets the
     * getters below return non-null.
     */
    public ComboSensorNodeFinder(CoreEquipmentNode eq) throws CoreNotFoundException {
        this.eq = eq;

        List<CoreNode> children = eq.getChildren();

        for (CoreNode child : children) {

            // Each case only pre-filters on node type; the is...Microblock checks apply the
            // stricter content test.
            switch (child.getNodeType()) {
                case 287:
                    if (isZoneTempMicroblock(child))
                        this.zone = child;
                    break;

                case 289:
                    if (isSetpointMicroblock(child))
                        this.setpoint = child;
                    break;

                case 216:
                    if (isScheduleMicroblock(child))
                        this.schedule = child;
                    break;

            }

        }

        // Checks run in zone, setpoint, schedule order, so the exception names the first missing
        // one even if several are absent.
        if (zone == null)
            throw new CoreNotFoundException("No Zone Temp microblock in " + eq);

        if (setpoint == null)
            throw new CoreNotFoundException("No setpoint microblock in " + eq);

        if (schedule == null)
            throw new CoreNotFoundException("No schedule microblock in " + eq);
    }

    public CoreNode getZoneTemp() {
        return zone;
    }

    public CoreNode getSetpoint() {
        return setpoint;
    }

    public CoreNode getSchedule() {
        return schedule;
    }
    
    /**
     * Determine if a TLO is supported in this equipment type.
     * @return true if the schedule node has a child called "TLO_Increment"
     */
    public boolean isTloSupported() {
    	// Presence of the child is the whole test; its value is not read.
    	return schedule.hasChild("TLO_Increment");
    }

    /**
     * Determine if this equipment configuration supports "changeover" external
     * control. This will be true if the "use_ext_ctrl_wire_input" options is set
     * for this equipment
     *
     * @return true if this looks like a changeover equipment
     */
    public boolean isExternalSchedulingPossible() {
        // A missing flag path or a value that is not boolean is reported as false rather than
        // thrown, so callers can treat "unknown" as "not possible".
        try {
            return setpoint.evalToNode("option_present_flags/use_ext_ctrl_wire_input").asBoolean().getValue();
        } catch (CoreExpressionException e) {
            return false;
        } catch (CJDataValueException e) {
            return false;
        }
    }

    /**
     * Determine if this equipment configuration uses external analog input, rather
     * than a hard-coded value, to specify how much departures can adjust the setpoint.
     *
     * @return true if this equipment uses external input.
     */
    public boolean isSetpointUsingInputForAdjustLimit() {
        // Same fallback as above: any failure to read the flag means the configured parameter path
        // is used.
        try {
            return setpoint.evalToNode("option_present_flags/ext_setpt_adjust_limit").asBoolean().getValue();
        } catch (CoreExpressionException e) {
            return false;
        } catch (CJDataValueException e) {
            return false;
        }
    }

    /**
     * Get the appropriate path to the setpoint adjust limit. This will
     * be the external input path if external input is configured, or the configured parameter
     * if not.
     * @return path to be used to read or write the adjust limit value.
     */
    public String getSetpointAdjustLimitPath() {
        // The two returned paths have different shapes, one top level and one nested, so callers
        // must resolve them against the same setpoint node.
        if (isSetpointUsingInputForAdjustLimit()) {
            return EXT_ACT_SETPT_ADJUST_LIM_PATH;
        } else {
            return ACT_SETPT_ADJ_LIMIT_PATH;
        }
    }

    public boolean isZoneTempMicroblock(CoreNode mb) {
        // The type check comes first so getExpectedChild is only called on blocks of type 287. A
        // block of that type without the child can still throw here, unlike isSetpointMicroblock.
        return mb.getNodeType() == 287
                && ZONE_TEMP_TAGGED_TYPE.equals(mb.getExpectedChild("tagged_data_type").getValueString());
    }

    public boolean isScheduleMicroblock(CoreNode mb) {
        boolean retVal = false;

        if (mb.getNodeType() == 216) {
            // Upper-casing makes the match case-insensitive against the upper-case ids. Contains,
            // not equals, so any definition string holding either id qualifies.
            String definition = mb.getAttribute(CoreNode.DEFINITION).toUpperCase();
            retVal = definition.contains(BSCHEDCS_ID) || definition.contains(CCNSCHCS_ID);
        }

        return retVal;
    }

    public boolean isSetpointMicroblock(CoreNode mb) {
        boolean retVal = false;

        try {
            // Any exception, including a missing child or a non-boolean value, yields false, so a
            // malformed setpoint block is simply skipped.
            retVal = mb.getNodeType() == 289
                    && mb.getExpectedChild("common_cs_pars").getExpectedChild("cs_sensornetvisible").asBoolean().getValue();
        } catch (Exception e) {
            // ignore and retVal will remain false
            retVal = false;
        }

        return retVal;
    }


    /**
     * Determines if a microblock node is one of the combo sensor microblocks.
     * The schedule microblock is recognized by its definition name, the others
     * by their node type alone.
     * @param mbNode Representative microblock node
     * @return true if this is a matchable microblock
     */
    public static boolean isComboSensorMicroblock(CoreNode mbNode) {
        short nodeType = mbNode.getNodeType();

        // Looser than the instance checks: types 287 and 289 match without the zone-type tag or
        // the sensor-visible flag.
        return nodeType == 287
                || nodeType == 289
                || (nodeType == 216
                        && (mbNode.getAttribute(CoreNode.DEFINITION).toUpperCase().contains(BSCHEDCS_ID)
                                || mbNode.getAttribute(CoreNode.DEFINITION).toUpperCase().contains(CCNSCHCS_ID)))
                        ;

    }
}
