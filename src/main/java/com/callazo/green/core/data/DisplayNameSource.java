package com.callazo.green.core.data;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Collects the point and trend display names of several pieces of equipment (for report column
 * choices), and finds the equipment under a location whose control program matches a pattern.
 * The maps are keyed by the base-language display name, with the system-language display name as
 * value (see CoreEquipmentNode.getPointDisplayNames).
 */
public final class DisplayNameSource
{
    private DisplayNameSource()
    {
    }

    /**
     * @return the point display names of all equipment under a location
     */
    public static Map<Object, Object> getPointDisplayNames(CoreNode location) throws CJException
    {
        // A null pattern takes every piece of equipment under the location.
        return getPointDisplayNames(findEquipmentUnder(location, null));
    }

    /**
     * @param equipment CoreEquipmentNodes
     * @return the point display names of all the equipment
     */
    public static Map<Object, Object> getPointDisplayNames(Collection equipment) throws CJException
    {
        // When two pieces of equipment share a base-language name, the later one's value wins but
        // the key keeps its first position.
        Map<Object, Object> names = new LinkedHashMap<Object, Object>();
        // The collection is raw, so an element that is not a CoreEquipmentNode throws
        // ClassCastException here.
        for (Object node : equipment)
            names.putAll(((CoreEquipmentNode) node).getPointDisplayNames());
        return names;
    }

    /**
     * @param equipment CoreEquipmentNodes
     * @return the display names of the enabled trends of all the equipment
     */
    public static Map<Object, Object> getEnabledTrendDisplayNames(Collection equipment) throws CJException
    {
        Map<Object, Object> names = new LinkedHashMap<Object, Object>();
        for (Object node : equipment)
            names.putAll(((CoreEquipmentNode) node).getEnabledTrendDisplayNames());
        return names;
    }

    /**
     * @return the equipment under (or at) the location whose control program reference name or
     *         display name matches the pattern
     */
    public static List<CoreEquipmentNode> findEquipmentUnderNodeWithMatchingControlProgram(CoreNode location, Pattern cpPattern) throws CJException
    {
        return findEquipmentUnder(location, cpPattern);
    }

    private static List<CoreEquipmentNode> findEquipmentUnder(CoreNode location, final Pattern cpPattern) throws CJException
    {
        final List<CoreEquipmentNode> found = new ArrayList<CoreEquipmentNode>();
        TreeWalker walker = new TreeWalker(true)
        {
            @Override
            protected void process(CoreNode node) throws Exception
            {
                if (node instanceof CoreEquipmentNode)
                {
                    CoreEquipmentNode equipment = (CoreEquipmentNode) node;
                    // Because of the return below, equipment nested under other equipment is never
                    // returned.
                    if (cpPattern == null || matches(equipment, cpPattern))
                        found.add(equipment);
                    return;     // equipment is not searched further
                }
                // The location itself goes through the equipment test first, so an equipment
                // location yields at most itself.
                walkChildrenList(node.getChildren());
            }
        };
        walker.start(location);
        return found;
    }

    private static boolean matches(CoreEquipmentNode equipment, Pattern cpPattern)
    {
        try
        {
            CoreNode program = equipment.getGCPDefinition();
            String refName = program.getReferenceName();
            String displayName = program.getDisplayName();
            // Either name may match. The whole name has to match (matches, not find), and a null
            // name never matches.
            return (refName != null && cpPattern.matcher(refName).matches())
                    || (displayName != null && cpPattern.matcher(displayName).matches());
        }
        catch (CoreNotFoundException e)
        {
            return false;   // equipment without a control program
        }
    }
}
