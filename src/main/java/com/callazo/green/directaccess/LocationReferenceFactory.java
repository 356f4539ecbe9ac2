package com.callazo.green.directaccess;

import com.callazo.green.addonsupport.access.DirectAccess;
import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.modulesupport.context.ApplicationContextFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for producing Location References
 */
public final class LocationReferenceFactory {
    /**
     * Returns a Location Reference for the provided node
     *
     * @param node the node being reference
     * @return the location reference
     */
    @NotNull
    public static LocationReference fromNode(@NotNull CoreNode node) {
        // The reference is created as a bean scoped to the Direct Access package, with the node as
        // its constructor argument.
        return ApplicationContextFactory.getBean(DirectAccess.class.getPackage(), LocationReference.class, "locationReferenceFromNode", new Object[]{node});
    }

    /**
     * Returns a Location Reference for the provided location
     *
     * @param location the location being reference
     * @return the location reference
     */
    @NotNull
    public static LocationReference fromLocation(@NotNull Location location) {
        // Only works for locations that implement CoreNodeLocationInternal; others throw
        // ClassCastException.
        return fromNode(((CoreNodeLocationInternal)location).getNode());
    }
}
