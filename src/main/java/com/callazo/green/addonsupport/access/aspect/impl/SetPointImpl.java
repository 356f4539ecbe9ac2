/*
 * Reads and checks the heating and cooling setpoints and the zone temperature of one piece of
 * equipment through its setpoint microblock. The no-argument instance acts as a factory:
 * makeAspect finds the microblock and builds a working instance for that location. Each getter
 * hands a Path to a helper, which picks a start node and the relative path for the equipment's
 * layout. Setpoints come back as FloatValue wrappers over the stored node. Effective setpoints and
 * zone temperature are read from the field on each call.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.aspect.SetPoint;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.CoreEquipmentHelper;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.addonsupport.access.value.ErrorMessage;
import com.callazo.green.addonsupport.access.value.FloatValue;
import com.callazo.green.addonsupport.access.value.InvalidValueException;
import com.callazo.green.addonsupport.access.value.StaleValueException;
import com.callazo.green.addonsupport.access.value.impl.ErrorMessageImpl;
import com.callazo.green.addonsupport.access.value.impl.FloatValueImpl;
import com.callazo.green.addonsupport.access.value.impl.RealCoreNodeWrapper;
import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreRealNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SetPointImpl extends AspectBase implements SetPoint {

    /**
     * Each Path holds three relative paths, in the order canned CMnet, uncanned CMnet, then
     * BACnet; Path.getPath picks one. For example, occupied cooling on BACnet equipment resolves
     * to "setpoints/occupied_cooling" under the setpoint microblock node.
     */
    private static final Path OCCUPIED_COOLING_PATH = new Path("fcpo", "copo", "setpoints/occupied_cooling");
    private static final Path UNOCCUPIED_COOLING_PATH = new Path("fcpu", "copu", "setpoints/unoccupied_cooling");
    private static final Path EFFECTIVE_COOLING_PATH = new Path("spfc", "output3", "effective/yellow");

    private static final Path OCCUPIED_HEATING_PATH = new Path("hopo", "hopo", "setpoints/occupied_heating");
    private static final Path UNOCCUPIED_HEATING_PATH = new Path("hopu", "hopu", "setpoints/unoccupied_heating");
    private static final Path EFFECTIVE_HEATING_PATH = new Path("sph1", "output2", "effective/light_blue");

    private static final Path ZONE_TEMP_PATH = new Path("val", "input3", "zone_temp");

    /**
     * Node of the matched setpoint microblock. Besides being the BACnet start node, it is used in
     * every integrity error message.
     */
    private LocationBase setPointMB;
    private boolean isCMnet;
    private boolean isCanned;

    public SetPointImpl() {
    }

    /**
     * The super call must run first, because findCMNetSetpointParameters reads the inherited
     * location to compute isCanned.
     */
    private SetPointImpl(Context context, LocationBase eq, LocationBase setPointMB, boolean isCMnet) {
        super(context, eq);
        this.setPointMB = setPointMB;
        this.isCMnet = isCMnet;

        // Canned is decided once, by whether the legacy setpoint parameters have an "fcpo" child.
        // It is never true for BACnet, so later checks need only look at isCanned. On CMnet
        // equipment without legacy_fb/parameters/setp, this throws CoreIntegrityException during
        // construction.
        isCanned = isCMnet && findCMNetSetpointParameters().hasChild("fcpo");
    }

    @NotNull
    public FloatValue getOccupiedCooling() {
        return getSetpointFloatValue(OCCUPIED_COOLING_PATH);
    }

    @NotNull
    public FloatValue getUnoccupiedCooling() {
        return getSetpointFloatValue(UNOCCUPIED_COOLING_PATH);
    }

    @NotNull
    public FloatValue getOccupiedHeating() {
        return getSetpointFloatValue(OCCUPIED_HEATING_PATH);
    }

    @NotNull
    public FloatValue getUnoccupiedHeating() {
        return getSetpointFloatValue(UNOCCUPIED_HEATING_PATH);
    }

    public float getEffectiveHeating() throws StaleValueException {
        return getEffectiveFloat(EFFECTIVE_HEATING_PATH);
    }

    public float getEffectiveCooling() throws StaleValueException {
        return getEffectiveFloat(EFFECTIVE_COOLING_PATH);
    }

    public float getZoneTemp() throws StaleValueException {
        return getZoneTempFloat(ZONE_TEMP_PATH);
    }

    /**
     * Reads all four setpoints first and collects every failed rule, so one exception reports both
     * pairs at once. Equal heating and cooling values pass.
     */
    public void validate() throws InvalidValueException {

        List<ErrorMessage> msgs = new ArrayList<>();

        FloatValue ohv = getOccupiedHeating();
        FloatValue ocv = getOccupiedCooling();
        FloatValue uhv = getUnoccupiedHeating();
        FloatValue ucv = getUnoccupiedCooling();

        float oh = ohv.getValue();
        float oc = ocv.getValue();
        float uh = uhv.getValue();
        float uc = ucv.getValue();

        // Because the check uses a strict greater-than, a NaN on either side never adds a message.
        if (oh > oc) msgs.add(new ErrorMessageImpl("Occupied heating is greater than occupied cooling", false));
        if (uh > uc) msgs.add(new ErrorMessageImpl("Unoccupied heating is greater than unoccupied cooling", false));

        if (msgs.size() > 0) throw new InvalidValueException("Validation failed", msgs);
    }

    /**
     * Microblock definitions that count as setpoint microblocks, one set for BACnet and one for
     * CMnet; findSetpointMicroblock chooses between them by the isCMnet flag.
     */
    private static final Set<String> BACNET_SETPOINT_DEFNS = new TreeSet<>(Arrays.asList(
            "m$setptx1", "m$setptdx1", "m$setptfx1", "m$setp1x1", "m$setp1dx1", "m$setp1fx1", "m$bsptcs", "m$ccnsptcs"
    ));

    private static final Set<String> CMNET_SETPOINT_DEFNS = new TreeSet<>(Arrays.asList(
            "cmnet/m$setp1", "cmnet/m$setp1d", "cmnet/m$setp1f", "cmnet/m$setpt", "cmnet/m$setptd", "cmnet/m$setptf"
    ));

    /**
     * Returns null when the node is not visible or no child microblock matches, so callers get no
     * aspect rather than an exception.
     */
    @Override
    public @Nullable SetPointImpl makeAspect(Context context, LocationBase fromLocation) {

        CoreNode node = fromLocation.getNode();
        if (!isVisible(node)) return null;

        // Category 524288 picks the CMnet definition set and the CMnet branches used by every
        // later lookup.
        boolean isCMnet = node.isInCategory(524288);
        Location setPointMB = findSetpointMicroblock(fromLocation, isCMnet);
        return setPointMB == null ? null : new SetPointImpl(context, fromLocation, (LocationBase) setPointMB, isCMnet);
    }

    @Override
    public SetPointImpl cloneFor(EquipmentImpl impl) {
        // Goes through the constructor instead of copying fields, so isCanned is worked out again
        // against the translated equipment.
        return new SetPointImpl(context, location.translateToNewEquipment(impl), setPointMB.translateToNewEquipment(impl), isCMnet);
    }

    /**
     * The first matching child in getChildren order wins. On CMnet, a child whose reference name
     * is "setp" matches even when its definition is null or not in the set.
     */
    private @Nullable Location findSetpointMicroblock(LocationBase fromLocation, boolean isCMnet) {
        Set<String> defns = isCMnet ? CMNET_SETPOINT_DEFNS : BACNET_SETPOINT_DEFNS;

        for (Location mb : fromLocation.getChildren()) {
            CoreNode mbNode = ((LocationBase) mb).getNode();
            if (isCMnet && mbNode.getReferenceName().equals("setp")) return mb;
            String mbDef = CoreEquipmentHelper.getMicroblockDefinition(mbNode);
            if (mbDef != null && defns.contains(mbDef)) return mb;
        }

        return null;
    }

    /**
     * The zone temperature of canned equipment is read under the legacy status node, not under the
     * microblock.
     */
    private CoreNode findCannedZoneTempStatus() {
        try {
            return findCMNetStatus().evalToNode("ctrl");
        } catch (CoreExpressionException e) {
            throw new CoreIntegrityException("Can't find setpoint status for legacy equipment.  MB is " + setPointMB.getNode(), e);
        }
    }

    private CoreNode findCannedSetpointStatus() {
        try {
            return findCMNetStatus().evalToNode("esp");
        } catch (CoreExpressionException e) {
            throw new CoreIntegrityException("Can't find setpoint status for legacy equipment.  MB is " + setPointMB.getNode(), e);
        }
    }


    /**
     * Turns a missing legacy_fb/status into CoreIntegrityException, naming the microblock node in
     * the message.
     */
    private CoreNode findCMNetStatus() {
        try {
            CoreNode eq = location.getNode();
            return eq.evalToNode("legacy_fb/status");
        } catch (CoreExpressionException e) {
            throw new CoreIntegrityException("Can't find status for legacy equipment.  MB is " + setPointMB.getNode(), e);
        }
    }

    private CoreNode findCMNetSetpointParameters() {
        try {
            CoreNode eq = location.getNode();
            return eq.evalToNode("legacy_fb/parameters/setp");
        } catch (CoreExpressionException e) {
            throw new CoreIntegrityException("Can't find setpoint parameter for legacy equipment.  MB is " + setPointMB.getNode(), e);
        }
    }

    /**
     * Wraps the found node without reading it from the field, so the returned FloatValue reflects
     * whatever the node holds when it is used.
     */
    private FloatValue getFloatValue(CoreNode startingNode, String relativePath) {
        try {
            CoreNode valNode = startingNode.evalToNode(relativePath);
            return new FloatValueImpl(new RealCoreNodeWrapper(context, valNode));
        } catch (CoreExpressionException e) {
            throw new CoreIntegrityException("Expected microblock parameter not found for " + setPointMB.getNode(), e);
        }
    }

    /**
     * The field-access check comes before any lookup, so a disabled field reports stale data even
     * when the path is missing.
     */
    private float getFieldFloat(CoreNode startingNode, String relativePath) throws StaleValueException {
        if (!context.getFieldAccess().isEnabled()) {
            throw new StaleValueException("Cannot make fresh");
        }

        try {
            CoreNode valNode = startingNode.evalToNode(relativePath);
            // The node is refreshed from the field before its value is cast and read.
            valNode.makeFresh(1);
            return ((CoreRealNode) valNode).getValue();
        } catch (CoreExpressionException e) {
            throw new CoreIntegrityException("Expected microblock parameter not found for " + setPointMB.getNode(), e);
        } catch (CJDataValueException e) {
            throw new CoreIntegrityException(e.getMessage(), e);
        } catch (ClassCastException e) {
            throw new CoreIntegrityException(e.getMessage(), e);
        } catch (CJException e) {
            throw new StaleValueException("Error getting value from the field", e);
        }
    }

    /**
     * CMnet setpoints always start at the legacy parameters node, both canned and uncanned. Only
     * the relative path returned by Path differs.
     */
    private FloatValue getSetpointFloatValue(Path path) {
        CoreNode node = isCMnet ? findCMNetSetpointParameters() : setPointMB.getNode();
        return getFloatValue(node, path.getPath(this));
    }

    /**
     * Only canned CMnet equipment reads from the legacy status node. Uncanned CMnet and BACnet
     * both start at the microblock node.
     */
    private float getEffectiveFloat(Path path) throws StaleValueException {
        CoreNode node = isCMnet && isCanned ? findCannedSetpointStatus() : setPointMB.getNode();
        return getFieldFloat(node, path.getPath(this));
    }

    private float getZoneTempFloat(Path path) throws StaleValueException {
        CoreNode node = isCMnet && isCanned ? findCannedZoneTempStatus() : setPointMB.getNode();
        return getFieldFloat(node, path.getPath(this));
    }


    LocationBase getSetPointMB_ForTest() {
        return setPointMB;
    }

    private static class Path {
        private String cannedPath;
        private String uncannedPath;
        private String bacnetPath;

        private Path(String cannedPath, String uncannedPath, String bacnetPath) {
            this.cannedPath = cannedPath;
            this.uncannedPath = uncannedPath;
            this.bacnetPath = bacnetPath;
        }

        /**
         * Reads the owning instance's flags, so one static Path serves all three layouts. For
         * example, an uncanned CMnet instance gets "input3" for zone temperature.
         */
        public String getPath(SetPointImpl impl) {
            if (impl.isCMnet) {
                return impl.isCanned ? cannedPath : uncannedPath;
            } else {
                return bacnetPath;
            }
        }
    }

}
