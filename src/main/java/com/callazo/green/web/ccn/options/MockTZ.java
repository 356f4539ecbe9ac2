/*
 * Implements TimeZone from hard-coded tables built in the constructor: four country codes mapped
 * to country names, and for each code a map from numeric-string ids to zone names. The current
 * country and zone are fixed at "US" and "4" for every locale. The two list getters return the
 * internal maps themselves, so a caller that edits them edits this object. The remaining getters
 * return null and the setters keep nothing.
 */
package com.callazo.green.web.ccn.options;

import com.callazo.green.common.web.TimeZone;

import java.util.HashMap;
import java.util.Locale;

public class MockTZ implements TimeZone {
    private HashMap<String, String> countries = new HashMap<String, String>();
    /**
     * Keyed by the same country codes as countries; each value maps zone id strings such as "1" to
     * zone names.
     */
    private HashMap<String, HashMap> timezones;

    public MockTZ() {
        countries = new HashMap<String, String>();
        countries.put("US","UnitedStates");
        countries.put("CAN","Canada");
        countries.put("MEX","Mexico");
        countries.put("AUS","Australia");
        timezones = new HashMap<String, HashMap>();
        HashMap<String,String> USTimeZones = new HashMap<String,String>();
        USTimeZones.put("1","Eastern");
        USTimeZones.put("2","Central");
        USTimeZones.put("3","Mountain");
        USTimeZones.put("4","Pacific");
        HashMap<String,String> MEXTimeZones = new HashMap<String,String>();
        MEXTimeZones.put("1","Sinaloa");
        MEXTimeZones.put("2","Sonora");
        MEXTimeZones.put("3","Nayarit");
        HashMap<String,String> CANTimeZones = new HashMap<String,String>();
        CANTimeZones.put("1","Eastern");
        CANTimeZones.put("2","Central");
        CANTimeZones.put("3","Pacific");
        HashMap<String,String> AUSTimeZones = new HashMap<String,String>();
        AUSTimeZones.put("1","Victoria");
        AUSTimeZones.put("2","Southern Australia");
        AUSTimeZones.put("3","Western Australia");
        // These keys must match the keys of countries, so that a code picked from the country list
        // finds its zone map.
        timezones.put("US",USTimeZones);
        timezones.put("MEX",MEXTimeZones);
        timezones.put("CAN",CANTimeZones);
        timezones.put("AUS",AUSTimeZones);

    }
    public String getCurrentTZCountry(Locale locale) {
        return "US";
    }

    public String getCurrentTZ(Locale locale) {
        // "4" is the key of Pacific in the US map, which pairs with the fixed country "US".
        return "4";
    }

    public HashMap getCurrentTZCountryList(Locale locale) {
        // Returns the live map rather than a copy.
        return countries;
    }

    public HashMap getCurrentTZList(Locale locale) {
        return timezones;
    }

    public String getCountry(Locale locale) {
        return null;
    }

    public String getTimezone(Locale locale) {
        return null;
    }

    public HashMap getAllCountries(Locale locale) {
        return null;
    }

    public HashMap getAllTimezones(Locale locale) {
        return null;
    }

    public void setCountry(String country) {

    }

    public void setTimezone(String timezone) {

    }
}
