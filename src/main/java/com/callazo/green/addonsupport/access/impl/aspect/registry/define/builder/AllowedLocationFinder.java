/*
 * Collects the location types of every ancestor of the given location definitions, walking parent
 * links depth first into one shared set. The given locations' own types are included only when one
 * is an ancestor of another.
 */
package com.callazo.green.addonsupport.access.impl.aspect.registry.define.builder;

import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.impl.LocationDefinition;

import java.util.HashSet;
import java.util.Set;

public class AllowedLocationFinder {
    public Set<LocationType> determineParentTypes(LocationDefinition...locations) {
        Set<LocationType> parentTypes = new HashSet<LocationType>();
        for (LocationDefinition locationDefinition : locations)
            buildParentTypesRecursively(locationDefinition, parentTypes);
        return parentTypes;
    }

    private void buildParentTypesRecursively(LocationDefinition locationDefinition, Set<LocationType> destination) {
        for (LocationDefinition parentDefinition : locationDefinition.getParents()) {
            // The test is by type, so a parent whose type is already present is not walked again;
            // this also ends any cycle in the parent links.
            if (!destination.contains(parentDefinition.getType())) {
                destination.add(parentDefinition.getType());
                buildParentTypesRecursively(parentDefinition, destination);
            }
        }
    }
}
