/*
 * Renders a location's chain of display names, top ancestor first, joined by " / ", stopping below
 * a given parent.
 */
package com.callazo.green.addonsupport.access.impl.helper.display;

import com.callazo.green.addonsupport.access.Location;
import com.callazo.green.addonsupport.access.UnresolvableException;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DisplayPathHelper {

    @NotNull
    public String getRelativeDisplayPath(@NotNull Location startingChildLocation,
                                         @Nullable Location endingParentLocation,
                                         @NotNull Locale locale)
    {
        StringBuffer result = new StringBuffer();

        createRelativeDisplayPath(startingChildLocation, endingParentLocation, locale, result);

        return result.toString();
    }

    /**
     * Builds a display path using recursion
     *
     * @param childLocation location whose display path is built, up to but not including endingParentLocation
     * @param result StringBuffer which stores the display path result
     *
     */
    private void createRelativeDisplayPath(@NotNull Location childLocation,
                                           @Nullable Location endingParentLocation,
                                           @NotNull Locale locale,
                                           @NotNull StringBuffer result) {
        try {
            Location parentLocation = childLocation.getParent();
            // Recursion climbs to the top before anything is appended, so names come out ancestor
            // first. Example: C under B under A, with A as the end, gives "B / C", because B's
            // parent equals A and stops the climb. With a null end, equals never matches, so the
            // climb goes on until getParent throws UnresolvableException, which quietly ends it at
            // that location.
            if (!parentLocation.equals(endingParentLocation))
                createRelativeDisplayPath(parentLocation, endingParentLocation, locale, result);
        } catch (UnresolvableException e) {
            // Intentionally ignored
        }

        // The separator goes only between names, never before the first.
        if (result.length() > 0)
            result.append(" / ");

        result.append(childLocation.getDisplayName(locale));
    }
}
