package com.callazo.green.addonsupport.access.location.impl.virtual.locator;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.Context;
import com.callazo.green.addonsupport.access.impl.SystemAccessImpl;
import com.callazo.green.addonsupport.access.location.impl.ProvidedLocationManagerImpl;
import com.callazo.green.addonsupport.access.location.impl.ProvidedLocationManagerImplSingleton;

/**
 * Helper class for dealing with virtual locations
 */
public class VirtualLocationHelper {
    /**
     * Read once when the class loads, so a later change to the singleton's manager is not seen
     * here.
     */
    static ProvidedLocationManagerImpl providedLocationManager = ProvidedLocationManagerImplSingleton.getProvidedLocationManager();

    /**
     * Does the lookup string represent a virtual location
     * @param lookup the lookup string to discover access method
     * @return true iff the lookup is for a virtual location
     */
    public static boolean isLookupStringForVirtualLocation(String lookup) {
        return VirtualLocationFinder.isLookupStringForVirtualLocation(lookup);
    }

    /**
     * Find a virtual location from a previously generated Lookup string
     * @param context the server context to use in resolving
     * @param lookup the lookup string to resolve
     * @return the virtual location, or null if not found
     */
    public static Location findVirtualLocationFromLookupString(Context context, String lookup) {
        try {
            // A new finder is taken from the shared manager on each lookup rather than cached in
            // this class.
            VirtualLocationFinder finder = providedLocationManager.createVirtualLocationFinder();
            return finder.findLocationFromLookupString(new SystemAccessImpl(context), lookup);
        } catch (UnresolvableException e) {
            return null;
        }
    }
}
