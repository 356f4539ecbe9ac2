package com.callazo.green.addonsupport.viewbuilder.control.properties;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Searches a named resource's raw bytes for the given text and returns every match.
 */
public interface ResourceDataSearch
{
    // add another interface to the resource for a returning single match
    // return the context back to the user (might scan in ascending byte order and have the shortest design)
    // is this class even needed or can we consolidate into one giant list?
    @NotNull List<PropertyMatch> search(String searchString, boolean ignoreCase, String dataName, byte[] data);
}
