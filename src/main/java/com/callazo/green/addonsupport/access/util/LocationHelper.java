package com.callazo.green.addonsupport.access.util;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.SystemAccess;
import com.callazo.green.addonsupport.access.SystemTree;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.node.NodeNotFoundException;

import org.jetbrains.annotations.NotNull;

/**
 * A quick helper class for working with Locations
 */
public class LocationHelper
{
    /**
     * Tries to resolve the location with getGeoLocation first and
     * falls back to getNetLocation if that fails.
     * @param locId what the user entered for a location
     * @param systemAccess for locating
     * @return a location
     * @throws UnresolvableException if there was a problem resolving the location
     */
    @NotNull
    public Location getGeoOrNetLocation( @NotNull final String locId, SystemAccess systemAccess) throws UnresolvableException
    {
        // The geographic lookup is tried first. Only when it throws UnresolvableException is the
        // network lookup tried, and that lookup's exception propagates instead.
        try {
            return getGeoLocation(locId, systemAccess);
        } catch(UnresolvableException original) {
            return getNetLocation(locId, systemAccess);
        }
    }


    /**
     * Generates a location from a string, ignoring the users location
     * template.
     * This method should be used on non-hierarchial location strings
     * It will try to resolve directly, then resolve off the Geo root node:
     * test@@Source.21000@MAC@010.127.443.12@test
     * If you do not know if the location string is hierarchial or not,
     * you may want to use getGeoOrNetLocation instead.
     * @param locId location string
     * @param systemAccess used to resolve location
     * @return a location for use in navigation
     * @throws UnresolvableException if there was a problem resolving the location
     */
    @NotNull
    public Location getGeoLocation( @NotNull final String locId, SystemAccess systemAccess) throws UnresolvableException
    {
        try {
            return systemAccess.getTree(SystemTree.Geographic).resolve(locId); // is this a geo reference?
        } catch(UnresolvableException original1) {
            try {
                // If the string is not a tree path, it is evaluated as a node expression under the
                // geo root and resolved in the geo tree.
                return systemAccess.getGeoRoot().toNode().evalToNode(locId).resolveToLocation( systemAccess.getGeoRoot().getTree() ); // no, see if this is a non-hierarchial location string
            } catch(NodeNotFoundException e) {
                // The first exception is rethrown because it describes the direct resolve attempt.
                throw original1; // nope, throw the original exception
            }
        }
    }


    /**
     * Generates a network location objects.
     * You should choose this method if:
     *  you are using a non-hierarchial tree (local backup)
     *  your locId is well formed, but might not be a net/geo hybrid:
     *      netlocstring: A@MAC@3
     *      geolocstring: Source.512 first (a bunch of code is getting call trying to resolve), will succeed
     * So the main advatage over the the other location methods is:
     * if you geo path cannot be resolved directly, we will check to see if it
     * is in fact a mis-interpreted geo address.
     * This method will generate a location as follows:
     * test@@Source.21000@MAC@010.127.443.12@test -> Source.21000@MAC@010.127.443.12
     * @param locId location string
     * @param systemAccess used to resolve location
     * @return Net_DynNode Location (ROOT without the tree "Network")
     * @throws UnresolvableException if there was a problem resolving the location
     */
    @NotNull
    public Location getNetLocation( final @NotNull String locId, SystemAccess systemAccess) throws UnresolvableException {
        try {
            return systemAccess.getTree(SystemTree.Network).resolve(locId); // handles things like nonhier networks
        } catch(UnresolvableException original3) {
            try {
                // The node is found from the geo root but resolved in the network tree.
                return systemAccess.getGeoRoot().toNode().evalToNode(locId).resolveToLocation( systemAccess.getNetRoot().getTree() ); // will handle things like Source.24001@Mac@1 (geo nonhier)
            } catch(NodeNotFoundException | UnresolvableException ignored1) {
                try {
                    Location geoLocation = getGeoLocation(locId, systemAccess); // will handle things like source@@devicename@@test
                    // A geo location is mapped to its network counterpart, as the last of the
                    // three attempts.
                    return systemAccess.getTree(SystemTree.Network).resolve(geoLocation);
                } catch(UnresolvableException ignored2) {}
                // Every fallback failed, so the exception from the first network resolve is
                // rethrown.
                throw original3;
            }
        }
    }
}
