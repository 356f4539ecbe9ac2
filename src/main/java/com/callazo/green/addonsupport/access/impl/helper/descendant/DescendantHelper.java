package com.callazo.green.addonsupport.access.impl.helper.descendant;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;
import com.callazo.green.addonsupport.access.impl.LocationBase;

import org.jetbrains.annotations.NotNull;

public class DescendantHelper {
    /**
     * Retrieve descendant node. Normal name based hierarchical path is enforced,
     * with the exception of allowing a single leading or trailing "/" character.
     *
     * @param startingLocation
     *        The location that the path is to be relative to.
     * @param path Path string
     * @return the descendant at the found path
     * @throws UnresolvableException if there is no descendant at that path.
     */
    @NotNull
    public Location getDescendant(Location startingLocation, @NotNull String path) throws UnresolvableException {
        // A blank or whitespace-only path is rejected before splitting.
        if ("".equals(path.trim())) {
            throw new UnresolvableException("Path cannot be blank.");
        }

        Location currentLocation = startingLocation;

        // The -1 limit keeps trailing empty parts, so "a/b/" yields "a", "b", "" and the trailing
        // slash can be recognized.
        String[] parts = path.split("/", -1);

        for (int index = 0; index < parts.length; index++) {
            final String childReferenceName = parts[index];
            if (childReferenceName.length() > 0) {
                // LocationBase instances are resolved without the privilege check; other Location
                // implementations go through getChild.
                if (currentLocation instanceof LocationBase)
                    currentLocation = ((LocationBase) currentLocation).getChildNoPrivCheck(childReferenceName);
                else
                    currentLocation = currentLocation.getChild(childReferenceName);
            }
            else if (index != 0  && index != parts.length - 1) {
                // the only blank names allowed are at the start (just "/...") or at the end (xxx/)
                throw new UnresolvableException("Cannot find child of " + startingLocation + " with path '" + path + "'");
            }
        }
        return currentLocation;
    }
}
