package com.callazo.green.addonsupport.access;

import java.util.Locale;
import java.util.Map;

/**
 * A standard definition (template) of a kind of location.
 */
public interface StandardDefinition {
    /**
     * Maps integer codes to display text of the named enumeration, in locale.
     */
    Map<Integer, String> getStandardEnumeration(String name, Locale locale);

    Map<String, String> getStandardMapping(String name, Locale locale);
}
