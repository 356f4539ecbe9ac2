package com.callazo.green.common.web;

import java.util.HashMap;
import java.util.Locale;

/**
 * Country and time zone choices offered for a device's clock: the current country and zone, the
 * lists to choose from (zone key to display name), and the chosen values.
 */
public interface TimeZone
{
    String getCurrentTZCountry(Locale locale);

    String getCurrentTZ(Locale locale);

    HashMap getCurrentTZCountryList(Locale locale);

    HashMap getCurrentTZList(Locale locale);

    String getCountry(Locale locale);

    String getTimezone(Locale locale);

    /**
     * The maps are raw HashMaps, so callers cast keys and display names themselves; their
     * iteration order is not defined.
     */
    HashMap getAllCountries(Locale locale);

    HashMap getAllTimezones(Locale locale);

    void setCountry(String country);

    void setTimezone(String timezone);
}
