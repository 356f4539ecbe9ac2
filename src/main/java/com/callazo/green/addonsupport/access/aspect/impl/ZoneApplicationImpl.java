/*
 * Detects which zone controls an equipment node exposes and wraps each one as a location.
 * makeAspect only considers visible nodes of type 207. It then runs the constructor, which
 * resolves a schedule child and a temperature setpoint child. When type-288 children exist, the
 * constructor also builds a map of sensor value locations keyed by tagged data type and takes the
 * fan setpoint from it. The is...Adjustable checks test which of these were found, and makeAspect
 * keeps the aspect only if at least one holds; getFanStates reads the fan microblock's state text
 * to list the selectable fan states.
 */
package com.callazo.green.addonsupport.access.aspect.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.aspect.ZoneApplication;
import com.callazo.green.addonsupport.access.aspect.impl.helper.StateTextHelper;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.EquipmentImpl;
import com.callazo.green.addonsupport.access.impl.LocationBase;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.MicroblockAdapter;
import com.callazo.green.core.ui.ParameterStatusResolverException;
import com.callazo.green.core.utility.RnetPointsChecker;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class ZoneApplicationImpl extends AspectBase implements ZoneApplication {
    static final String BSCHEDCS_DEF = "M$BSCHEDCS";
    static final String CCNSCHCS_DEF = "M$CCNSCHCS";
    private final static String FANSPEED_RNET = "600";

    private Map<String, Location> sensorValueNodes;
    private Location tempSetpoint;
    private Location schedule;
    private Location fanSetpoint;

    @SuppressWarnings("unused")
    public ZoneApplicationImpl() {
    }

    /**
     * Each lookup fails on its own: an unresolvable schedule or setpoint leaves only that field
     * null. When there are no type-288 children, sensorValueNodes and fanSetpoint stay null, so
     * getRnetValues then returns null rather than an empty map.
     */
    public ZoneApplicationImpl(Context context, LocationBase location) {
        super(context, location);
        try {
            schedule = findSchedule(location);
        } catch (UnresolvableException e) {
            schedule = null;
        }
        try{
            tempSetpoint = findTempSetpoint(location);
        }catch(UnresolvableException e){
            tempSetpoint = null;
        }

        if (location.getNode().hasChildrenOfType((short) 288)) {
            sensorValueNodes = addSensorValueNodes(location);
            fanSetpoint = extractFanSetpoint(sensorValueNodes);
        }
    }

    @Override
    public boolean isTempAdjustable() {
        return tempSetpoint != null;
    }

    public Location getTempSetpoint() {
        return tempSetpoint;
    }

    @Override
    public boolean isScheduleAdjustable() {
        return schedule != null;
    }

    public Location getSchedule() {
        return schedule;
    }

    @Override
    public boolean isFanAdjustable() {
        // A single fan state offers nothing to choose between, so at least two filtered states are
        // required.
        return fanSetpoint != null && getFanStates().size() > 1;
    }

    @Override
    public Map<String, String> getFanStates() {
        if (fanSetpoint == null) {
            return Collections.emptyMap();
        }
        final CoreNode mbNode = ((LocationBase) fanSetpoint).getNode();
        final List<CoreNode> stateNodes = mbNode.getExpectedChild("state_text").getSortedChildren();
        final List<CoreNode> filteredStateText = StateTextHelper.getFilteredStateText(stateNodes, mbNode);
        // The LinkedHashMap keeps the sorted, filtered order of the states. If a KEY attribute
        // repeats, the later value replaces the earlier one but keeps the earlier position.
        final Map<String, String> fanStates = new LinkedHashMap<>();
        for (CoreNode node : filteredStateText) {
            fanStates.put(node.getAttribute(CoreNodeConstants.KEY), node.getValueString());
        }
        return fanStates;
    }

    @Override
    public Location getFanSetpoint() {
        return fanSetpoint;
    }

    @Override
    public Map<String, Location> getRnetValues() {
        return sensorValueNodes;
    }

    @Override
    @Nullable
    public AspectBase makeAspect(Context context, LocationBase location) {
        CoreNode equipmentNode = location.getNode();
        if (!(isVisible(equipmentNode) && 207 == equipmentNode.getNodeType()))
            return null;

        // The full constructor runs on a candidate so that its lookups decide eligibility; the
        // candidate is returned only if at least one control was found.
        ZoneApplicationImpl maybeValid = new ZoneApplicationImpl(context, location);
        if (maybeValid.isTempAdjustable() || maybeValid.isScheduleAdjustable() || maybeValid.isFanAdjustable()) {
            return maybeValid;
        }
        return null;
    }

    @Override
    public ZoneApplicationImpl cloneFor(EquipmentImpl newEquipment) {
        return new ZoneApplicationImpl(context, location.translateToNewEquipment(newEquipment));
    }

    final static String TEMPLATE = "refId: %s | setpoint: %s | schedule: %s | fan: %s";

    final static String NOT_THERE_PLACEHOLDER = "not supported";

    @Override
    public String toString() {
        return String.format(TEMPLATE, getLocation().getReferenceName(),
                isTempAdjustable() ? tempSetpoint.getReferenceName() : NOT_THERE_PLACEHOLDER,
                isScheduleAdjustable() ? schedule.getReferenceName() : NOT_THERE_PLACEHOLDER,
                isFanAdjustable() ? fanSetpoint.getReferenceName() : NOT_THERE_PLACEHOLDER
        );
    }

    /**
     * Compares the "rnet" entries as strings, so "1000" sorts before "600".
     */
    static final Comparator<Map<String, String>> screenOrderComparator = Comparator.comparing(map -> map.get("rnet"));

    private Location findSchedule(LocationBase equipment) throws UnresolvableException {
        final List<CoreNode> bbvChildNodes = equipment.getNode().getChildrenByType((short) 216);
        // Only the first type-216 child with a matching definition is used. With none, the method
        // returns null without throwing, and isScheduleAdjustable then reports false.
        Optional<CoreNode> first = bbvChildNodes.stream()
                .filter(this::isOfSensorScheduleType)
                .findFirst();
        if (first.isPresent()) {
            return equipment.getChild(first.get().getReferenceName());
        }
        return null;
    }

    private boolean isOfSensorScheduleType(CoreNode node) {
        // Uppercasing makes the match case-insensitive against the uppercase constants, and
        // contains still matches when there is extra text around the definition name.
        String definitonName = node.getAttribute(CoreNodeConstants.DEFINITION).toUpperCase();
        return definitonName.contains(BSCHEDCS_DEF) || definitonName.contains(CCNSCHCS_DEF);
    }

    private Location findTempSetpoint(LocationBase equipment) throws UnresolvableException {
        // Unlike the schedule lookup, any type-289 child qualifies with no definition check; the
        // first one in list order wins.
        final List<CoreNode> setPointChildNodes = equipment.getNode().getChildrenByType((short) 289);
        Optional<CoreNode> first = setPointChildNodes.stream()
                .findFirst();
        if(first.isPresent()){
            return equipment.getChild(first.get().getReferenceName());
        }
        return null;
    }

    @Nullable
    private Location extractFanSetpoint(Map<String, Location> sensorValueNodes) {
        // Null when no microblock has the tagged data type "600".
        return sensorValueNodes.get(FANSPEED_RNET);
    }

    private Map<String, Location> addSensorValueNodes(LocationBase location) {
        final CoreNode node = location.getNode();
        final RnetPointsChecker rnetPointsChecker = new RnetPointsChecker();
        try {
            // Failures while reading the microblock list are rethrown as IllegalStateException,
            // which the constructor does not catch, so the whole construction fails.
            final List<MicroblockAdapter> rnetMbList = rnetPointsChecker.getRnetMbList((CoreEquipmentNode)node);
            Map<String, Location> map = new HashMap<>();
            for (MicroblockAdapter mb : rnetMbList) {
                try {
                    // Each microblock is keyed by its tagged_data_type value. Two microblocks with
                    // the same value abort the method with IllegalStateException, while a
                    // microblock whose child location cannot be resolved is skipped.
                    if (map.put(mb.getNode().getExpectedChild("tagged_data_type").getValueString(), location.getChild(mb.getReferenceName())) != null) {
                        throw new IllegalStateException("Duplicate key");
                    }
                } catch (UnresolvableException e) {
                    // ignore values
                }
            }
            return map;
        } catch (CoreNotFoundException | ParameterStatusResolverException e) {
            throw new IllegalStateException(e);
        }
    }

}
