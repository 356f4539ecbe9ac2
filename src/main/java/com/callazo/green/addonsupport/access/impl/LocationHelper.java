/*
 * Turns a core node into a typed Location by trying a list of location definitions in order and
 * returning the first location a definition's base builds for the node. The three entry points
 * differ only in which definitions they try: all of them, the geo-tree subset with a newly built
 * GeoTree, or a caller-supplied varargs list. A separate lookup maps a LocationType back to its
 * definition.
 */
package com.callazo.green.addonsupport.access.impl;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.LocationType;
import com.callazo.green.addonsupport.access.SystemRuntimeException;
import com.callazo.green.addonsupport.access.TreeBase;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.core.data.CoreNode;

import java.util.Arrays;
import java.util.List;

public class LocationHelper  {

    // Public API
    public Location toAnyLocation(Context context, TreeBase tree, CoreNode node) {
        return toLocationHelper(context, tree, node, LocationDefinition.allLocationDefs);
    }

    // Public API
    public Location toGeoTreeLocation(Context context, CoreNode node) {
        try {
            // Building the GeoTree can throw UnresolvableException, which is rethrown unchecked,
            // so callers of this method handle no checked exception.
            return toLocationHelper(context, new GeoTree(context), node, LocationDefinition.geoTreeLocationDefs);
        } catch (UnresolvableException e) {
            throw new SystemRuntimeException("Unexpected error creating GeoTree object", e);
        }
    }

    public Location toLocation(Context context, TreeBase tree, CoreNode node, LocationDefinition ... types) {
        return toLocationHelper(context, tree, node, Arrays.asList(types));
    }

    protected Location toLocationHelper(Context context, TreeBase tree, CoreNode node, List<LocationDefinition> types) {
        // List order is the priority. The first definition whose base returns a non-null location
        // wins, so a node matching several definitions gets the earliest one. An empty list, or no
        // match, yields null.
        for(LocationDefinition type : types) {
            Location location = type.getBase().toLocation(context, tree, node);
            if (location != null) {
                return location;
            }
        }

        return null;
    }

    protected LocationDefinition getDefinitionForType(LocationType type) {
        // Linear scan that compares types by identity and returns null when no definition has the
        // type.
        for (LocationDefinition locationDef : LocationDefinition.allLocationDefs) {
            if (locationDef.getType()==type) {
                return locationDef;
            }
        }
        return null;
    }

}
