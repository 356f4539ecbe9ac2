package com.callazo.green.core.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts of the instances of equipment and driver (device) definitions, for statistics and for
 * the reload dialogs. Driver definitions are the definitions in category 1048576.
 */
public final class CoreStatistics
{
    /** Category of driver (device) definitions and instances. */
    private static final int DRIVER_CATEGORY = 1048576;

    private CoreStatistics()
    {
    }

    /**
     * @return for every equipment and driver definition, its number of instances
     */
    public static Map<CoreEquipmentNode, Integer> countEquipmentAndDeviceInstances(CoreDataSession session)
    {
        return count(session, true, true);
    }

    /**
     * @return for every driver definition, its number of instances
     */
    public static Map<CoreEquipmentNode, Integer> countDeviceInstances(CoreDataSession session)
    {
        return count(session, false, true);
    }

    /**
     * @return for every equipment definition (not drivers), its number of instances
     */
    public static Map<CoreEquipmentNode, Integer> countEquipmentInstances(CoreDataSession session)
    {
        return count(session, true, false);
    }

    private static Map<CoreEquipmentNode, Integer> count(CoreDataSession session, boolean equipment, boolean drivers)
    {
        // LinkedHashMap keeps the order in which getAllEquipmentAndDeviceDefinitions returns the
        // definitions.
        Map<CoreEquipmentNode, Integer> counts = new LinkedHashMap<CoreEquipmentNode, Integer>();
        List<CoreEquipmentNode> definitions = CoreEquipmentNode.getAllEquipmentAndDeviceDefinitions(session);
        for (CoreEquipmentNode definition : definitions)
        {
            boolean isDriver = definition.isInCategory(DRIVER_CATEGORY);
            // Each definition is either a driver or equipment. Both flags true count every
            // definition; both false give an empty map.
            if ((isDriver && drivers) || (!isDriver && equipment))
                counts.put(definition, CoreEquipmentNode.getEquipmentInstances(definition).size());
        }
        return counts;
    }
}
