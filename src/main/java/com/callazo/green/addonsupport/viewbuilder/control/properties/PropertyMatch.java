package com.callazo.green.addonsupport.viewbuilder.control.properties;

import com.callazo.green.addonsupport.viewbuilder.control.ResourceLookup;

import org.jetbrains.annotations.NotNull;

/**
 * One search hit inside a property, able to describe itself and replace its text.
 */
public interface PropertyMatch
{
    /**
     * Human-readable location of the match, localized through the given lookup.
     */
    @NotNull
    String getDescription(@NotNull ResourceLookup lookup);

    /**
     * Value that is to be displayed to the user.
     */

    @NotNull
    String getValue();

    // when doing replaceAll, pass a Property match what offset to start the search. This should be the
    // offset of the current match plus the length of  the replaced value.
    boolean replace(@NotNull String searchString, @NotNull String replaceString, boolean matchCase);
}
