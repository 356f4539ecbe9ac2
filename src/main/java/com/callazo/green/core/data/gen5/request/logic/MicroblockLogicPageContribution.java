package com.callazo.green.core.data.gen5.request.logic;

import com.callazo.green.core.data.gen5.request.PropertyIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A hand-built, static map from microblock definitions to the property ids they may contribute to a logic page.
 * <p>
 * Each entry of a definition's list is one property path, given as single reference names with their BACnet
 * property ids.
 */
public class MicroblockLogicPageContribution {
    /**
     * A LinkedHashMap keeps definitions in the order they are populated, so iterating the full map
     * is repeatable.
     */
    private static final Map<String, List<List<PropertyIds>>> microblockDefinitionToPropertyListMap = new LinkedHashMap<>();

    static {
        // Filled once during class initialisation; later changes would need to go through add,
        // which replaces an existing entry.
        populateMap();
    }

    public static class Builder {
        private final List<List<PropertyIds>> ids;

        private Builder(List<List<PropertyIds>> ids) {
            this.ids = ids;
        }

        /**
         * Only single reference names are accepted; a slash would make the entry look like a
         * multi-level path.
         */
        public Builder add(String string, int numeric) {
            if (string.contains("/")) {
                throw new RuntimeException("Illegal property name: '" + string + "'. Cannot be a path! Can only be a single reference name.");
            }
            // Each single name becomes a one-element path.
            ids.add(List.of(new PropertyIds(string, numeric)));
            return this;
        }

        /**
         * Several ids given together form one path of several levels, for example stat_flags then
         * locked.
         */
        public Builder add(PropertyIds...ids) {
            this.ids.add(Arrays.asList(ids));
            return this;
        }
    }

    /**
     * A definition that is absent here gets an empty list from getProperties.
     */
    private static void populateMap() {
        add("cbprogram")
            .add("color", 1235)
            .add("par_stamp", 1982)
        ;

        add("m$bavsx1")
            .add("present_value", 85)
        ;

        add("m$bbvsx1")
            .add("present_value", 85)
        ;

        add("m$bmsvsx1")
            .add("present_value", 85)

        ;

        add("m$bmsvsx2")
            .add("present_value", 85)
        ;

        add("m$ccnalm")
            .add("present_value", 85)
        ;

        add("m$eventx1")
            .add("present_value", 85)
        ;

        add("m$ratiov")
            .add("input", 1659)
            .add("input_a", 1668)
            .add("input_b", 1674)
            .add("output_x", 1975)
            .add("output_y", 1976);
        // This lone semicolon is an empty statement left after the chained call ends; it has no
        // effect.
        ;

        add("m$setcl")
            .add("input", 1659)
        ;

        add("m$stata$ieee")
            .add("present_value", 85)
        ;

        add("m$statb")
            .add("present_value", 85)
        ;

        add("m$statt")
            .add("present_value", 85)
        ;

        add("m$sw")
            .add("input_switch", 1748)
        ;

        add("m$swpnc")
            .add("input_switch", 1748)
        ;

        add("m$swpno")
            .add("input_switch", 1748)
        ;

        add("m$wirela")
            .add(new PropertyIds("stat_flags", 117), new PropertyIds("locked", 1837))
        ;

        add("m$wireld")
            .add(new PropertyIds("stat_flags", 117), new PropertyIds("locked", 1837))
        ;
    }

    private static Builder add(String microblockDefinition) {
        List<List<PropertyIds>> propertiesPaths = new ArrayList<>();
        // Adding a definition twice replaces the earlier list, so its properties are lost; only a
        // console message reports it.
        List<List<PropertyIds>> oldValue = microblockDefinitionToPropertyListMap.put(microblockDefinition, propertiesPaths);
        if (oldValue != null) {
            System.out.println("******* " + microblockDefinition + " already defined!");
        }
        return new Builder(propertiesPaths);
    }

    /**
     * Gets the property paths that should be added to the collection of paths for the logic page request.
     * @param microblockDefinition the microblock definition name.
     * @return all possible properties for that microblock, may not even exist on the instance of the microblock.
     */
    public List<List<PropertyIds>> getProperties(String microblockDefinition) {
        // Unknown definitions return an immutable empty list rather than null.
        return microblockDefinitionToPropertyListMap.getOrDefault(microblockDefinition, List.of());
    }

    // the full map of every microblock defined, regardless of instance and rule visibility.
    Map<String, List<List<PropertyIds>>> getMicroblockDefinitionToPropertyListMap() {
        // The map itself is returned, not a copy, so callers can change the shared static state.
        return microblockDefinitionToPropertyListMap;
    }
}
