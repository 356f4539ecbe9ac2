/*
 * Gives each BACnet engineering unit a constant that holds its numeric code and a display key used
 * to fetch text that tells units apart. Codes run from -1 for other through 236, then a
 * manufacturer block from 4096 to 4119, plus 65535 for other_unsigned. Lookups by code, by decimal
 * string and by display key each scan values() in declaration order and return null when nothing
 * matches. A static list, filled once when the class initializes, names a subset of units in the
 * order the firmware expects, and each constant also carries its own list of Category tags.
 */
package com.callazo.green.toolscommon.utility.foundation;

import java.util.ArrayList;
import java.util.List;

/**
 * The BACnet enumeration of engineering units.
 */
public enum BACnetEngineeringUnits {
    //NOTE: The displayKey values can be whatever you want put there. We use them to get string values to display to help
    //the user tell the different units apart.
    other("non_breaking_space", -1), square_meters("square_meters", 0), square_feet("square_feet", 1), milliamperes("milliamperes", 2), amperes("amperes", 3), ohms("ohms", 4), volts("volts", 5), kilovolts("kilovolts", 6), megavolts("megavolts", 7), volt_amperes("volt_amperes", 8), kilovolt_amperes("kilovolt_amperes", 9), megavolt_amperes("megavolt_amperes", 10), volt_amperes_reactive("volt_amperes_reactive", 11), kilovolt_amperes_reactive("kilovolt_amperes_reactive", 12), megavolt_amperes_reactive("megavolt_amperes_reactive", 13), degrees_phase("degrees_phase", 14), power_factor("power_factor", 15), joules("joules", 16), kilojoules("kilojoules", 17), watt_hours("watt_hours", 18), kilowatt_hours("kilowatt_hours", 19), btus("btus", 20), therms("therms", 21), ton_hours("ton_hours", 22), joules_per_kilogram_dry_air("joules_per_kilogram_dry_air", 23), btus_per_pound_dry_air("btus_per_pound_dry_air", 24), cycles_per_hour("cycles_per_hour", 25), cycles_per_minute("cycles_per_minute", 26), hertz("hertz", 27), grams_of_water_per_kilogram_dry_air("grams_of_water_per_kilogram_dry_air", 28), percent_relative_humidity("rh", 29), millimeters("millimeters", 30), meters("meters", 31), inches("inches", 32), feet("feet", 33), watts_per_square_foot("watts_per_square_foot", 34), watts_per_square_meter("watts_per_square_meter", 35), lumens("lumens", 36), luxes("luxes", 37), foot_candles("foot_candles", 38), kilograms("kilograms", 39), pounds_mass("pounds_mass", 40), tons("tons", 41), kilograms_per_second("kilograms_per_second", 42), kilograms_per_minute("kilograms_per_minute", 43), kilograms_per_hour("kilograms_per_hour", 44), pounds_mass_per_minute("pounds_mass_per_minute", 45), pounds_mass_per_hour("pounds_mass_per_hour", 46), watts("watts", 47), kilowatts("kilowatts", 48), megawatts("megawatts", 49), btus_per_hour("btus_per_hour", 50), horsepower("horsepower", 51), tons_refrigeration("tons_refrigeration", 52), pascals("pascals", 53), kilopascals("kilopascals", 54), bars("bars", 55), pounds_force_per_square_inch("PSI", 56), centimeters_of_water("centimeters_of_water", 57), inches_of_water("inches_wc", 58), millimeters_of_mercury("millimeters_of_mercury", 59), centimeters_of_mercury("centimeters_of_mercury", 60), inches_of_mercury("inches_of_mercury", 61), degrees_Celsius("degrees_Celsius", 62), degrees_Kelvin("degrees_Kelvin", 63), degrees_Fahrenheit("degrees_Fahrenheit", 64), degree_days_Celsius("degree_days_Celsius", 65), degree_days_Fahrenheit("degree_days_Fahrenheit", 66), years("years", 67), months("months", 68), weeks("weeks", 69), days("days", 70), hours("hours", 71), minutes("minutes", 72), seconds("seconds", 73), meters_per_second("meters_per_second", 74), kilometers_per_hour("kilometers_per_hour", 75), feet_per_second("feet_per_second", 76), feet_per_minute("feet_per_minute", 77), miles_per_hour("miles_per_hour", 78), cubic_feet("cubic_feet", 79), cubic_meters("cubic_meters", 80), imperial_gallons("imperial_gallons", 81), liters("liters", 82), us_gallons("us_gallons", 83), cubic_feet_per_minute("CFM", 84), cubic_meters_per_second("cubic_meters_per_second", 85), imperial_gallons_per_minute("imperial_gallons_per_minute", 86), liters_per_second("liters_per_second", 87), liters_per_minute("liters_per_minute", 88), us_gallons_per_minute("us_gallons_per_minute", 89), degrees_angular("degrees_angular", 90), degrees_Celsius_per_hour("degrees_Celsius_per_hour", 91), degrees_Celsius_per_minute("degrees_Celsius_per_minute", 92), degrees_Fahrenheit_per_hour("degrees_Fahrenheit_per_hour", 93), degrees_Fahrenheit_per_minute("degrees_Fahrenheit_per_minute", 94), no_units("non_breaking_space", 95), parts_per_million("parts_per_million", 96), parts_per_billion("parts_per_billion", 97), percent("percent_symb", 98), percent_per_second("per_second", 99), per_minute("per_minute", 100), per_second("per_second", 101), psi_per_degree_Fahrenheit("psi_per_degree_Fahrenheit", 102), radians("radians", 103), revolutions_per_minute("RPM", 104), currency1("currency1", 105), currency2("currency2", 106), currency3("currency3", 107), currency4("currency4", 108), currency5("currency5", 109), currency6("currency6", 110), currency7("currency7", 111), currency8("currency8", 112), currency9("currency9", 113), currency10("currency10", 114), square_inches("square_inches", 115), square_centimeters("square_cm", 116), btus_per_pound("btus_per_pound", 117), centimeters("centimeters", 118), pounds_mass_per_second("pounds_mass_per_second", 119), delta_degrees_Fahrenheit("delta_degrees_Fahrenheit", 120), delta_degrees_Kelvin("delta_degrees_Kelvin", 121), kilohms("kilohms", 122), megohms("megohms", 123), millivolts("", 124), kilojoules_per_kilogram("kilojoules_per_kilogram", 125), megajoules("megajoules", 126), joules_per_degree_Kelvin("joules_per_degree_Kelvin", 127), joules_per_kilogram_degree_Kelvin("joules_per_kilogram_degree_Kelvin", 128), kilohertz("kilohertz", 129), megahertz("megahertz", 130), per_hour("per_hour", 131), milliwatts("milliwatts", 132), hectopascals("hectopascals", 133), millibars("millibars", 134), cubic_meters_per_hour("cubic_meters_per_hour", 135), liters_per_hour("liters_per_hour", 136), kilowatt_hours_per_square_meter("kilowatt_hours_per_square_meter", 137), kilowatt_hours_per_square_foot("kilowatt_hours_per_square_foot", 138), megajoules_per_square_meter("megajoules_per_square_meter", 139), megajoules_per_square_foot("megajoules_per_square_foot", 140), watts_per_square_meter_degree_kelvin("watts_per_square_meter_degree_kelvin", 141), cubic_feet_per_second("CFS", 142), percent_obscuration_per_foot("percent_obscuration_per_foot", 143), percent_obscuration_per_meter("percent_obscuration_per_meter", 144), milliohms("milliohms", 145), megawatt_hours("megawatt_hours", 146), kilo_btus("kilo_btus", 147), mega_btus("megabtus", 148), kilojoules_per_kilogram_dry_air("kilojoules_per_kilogram_dry_air", 149), megajoules_per_kilogram_dry_air("megajoules_per_kilogram_dry_air", 150), kilojoules_per_degree_Kelvin("kilojoules_per_degree_Kelvin", 151), megajoules_per_degree_Kelvin("megajoules_per_degree_Kelvin", 152), newton("newton", 153), grams_per_second("grams_per_second", 154), grapms_per_minute("grapms_per_minute", 155), tons_per_hour("tons_per_hour", 156), kilo_btus_per_hour("kilo_btus_per_hour", 157), hundredths_seconds("hundredths_seconds", 158), milliseconds("milliseconds", 159), newton_meters("newton_meters", 160), millimeters_per_second("millimeters_per_second", 161), millimeters_per_minute("millimeters_per_minute", 162), meters_per_minute("meters_per_minute", 163), meters_per_hour("meters_per_hour", 164), cubic_meters_per_minute("cubic_meters_per_minute", 165), meters_per_second_per_second("meters_per_second_per_second", 166), amperes_per_meter("amperes_per_meter", 167), amperes_per_square_meter("amperes_per_square_meter", 168), ampere_square_meter("ampere_square_meter", 169), farads("farads", 170), henrys("henrys", 171), ohm_meters("ohm_meters", 172), siemens("siemens", 173), siemens_per_meter("siemens_per_meter", 174), telsas("telsas", 175), volts_per_degree_Kelvin("volts_per_degree_Kelvin", 176), volts_per_meter("volts_per_meter", 177), webers("webers", 178), candelas("candelas", 179), candelas_per_square_meter("candelas_per_square_meter", 180), degrees_Kelvin_per_hour("degrees_Kelvin_per_hour", 181), degrees_Kelvin_per_minute("degrees_Kelvin_per_minute", 182), joule_seconds("joule_seconds", 183), radians_per_second("radians_per_second", 184), square_meters_per_Newton("square_meters_per_Newton", 185), kilograms_per_cubic_meter("kilograms_per_cubic_meter", 186), newton_seconds("newton_seconds", 187), newtons_per_meter("newtons_per_meter", 188), watts_per_meter_per_degree_Kelvin("watts_per_meter_per_degree_Kelvin", 189), microsiemens("uS", 190), cubic_feet_per_hour("cubic_feet_per_hour", 191), us_gallons_per_hour("us_gallons_per_hour", 192), kilometers("kilometers", 193), micrometers("micrometers", 194), grams("grams", 195), milligrams("milligrams", 196), milliliters("milliliters", 197), milliliters_per_second("milliliters_per_second", 198), decibels("decibels", 199), decibels_millivolt("decibels_millivolt", 200), decibels_volt("decibels_volt", 201), millisiemens("millisiemens", 202), watt_hours_reactive("watt_hours_reactive", 203), kilowatt_hours_reactive("kilowatt_hours_reactive", 204), megawatt_hours_reactive("megawatt_hours_reactive", 205), millimeters_of_water("millimeters_of_water", 206), per_mille("per_mille", 207), grams_per_gram("grams_per_gram", 208), kilograms_per_kilogram("kilograms_per_kilogram", 209), grams_per_kilogram("grams_per_kilogram", 210), milligrams_per_gram("milligrams_per_gram", 211), milligrams_per_kilogram("milligrams_per_kilogram", 212), grams_per_milliliter("grams_per_milliliter", 213), grams_per_liter("grams_per_liter", 214), milligrams_per_liter("milligrams_per_liter", 215), micrograms_per_liter("micrograms_per_liter", 216), grams_per_cubic_meter("grams_per_cubic_meter", 217), milligrams_per_cubic_meter("milligrams_per_cubic_meter", 218), micrograms_per_cubic_meter("micrograms_per_cubic_meter", 219), nanograms_per_cubic_meter("nanograms_per_cubic_meter", 220), grams_per_cubic_centimeter("grams_per_cubic_centimeter", 221), becquerels("becquerels", 222), kilobecquerels("kilobecquerels", 223), megabecquerels("megabecquerels", 224), gray("gray", 225), milligray("milligray", 226), microgray("microgray", 227), sieverts("sieverts", 228), millisieverts("millisieverts", 229), microsieverts("microsieverts", 230), microsieverts_per_hour("microsieverts_per_hour", 231), decibels_a("decibels_a", 232), nephelometric_turbidity_unit("nephelometric_turbidity_unit", 233), ph("pH", 234), grams_per_square_meter("grams_per_square_meter", 235), minutes_per_degree_kelvin("minutes_per_degree_kelvin", 236),

    //Below are enum values of 0X1000 (4096) and above in value. This range of values are used by BACnet devices from specific manufacturers.
    delta_degrees_Celsius("delta_degrees_Celsius", 4096), us_kilogallons("us_kilogallons", 4097), us_gallons_per_hour_p("us_gallons_per_hour", 4098), us_gallons_per_second("us_gallons_per_second", 4099), us_kilogallons_per_hour("us_kilogallons_per_hour", 4100), us_kilogallons_per_minute("us_kilogallons_per_minute", 4101), pounds_per_square_inch_guage("PSIG", 4102), kilopounds_per_hour("kilopounds_per_hour", 4103), megabtus_per_hour("megabtus_per_hour", 4104), millimeters_of_water_p("millimeters_of_water", 4105), cubic_feet_per_hour_p("cubic_feet_per_hour", 4106), kilocubic_feet_per_minute("kilocubic_feet_per_minute", 4107), kilocubic_feet_per_hour("kilocubic_feet_per_hour", 4108), percent_open("percent_Open", 4109), kilowatt_hours_per_pulse("kilowatt_hours_per_pulse", 4110), pulses("pulses", 4111), kilpounds_mass("kilopounds", 4112), kilocubic_feet("kilocubic_feet", 4113), microsiemens_p("uS", 4114), ph_p("pH", 4115), microseconds("usec", 4116), kilocalories_per_minute("kilocalories_per_minute", 4117), steps("steps", 4118), megawatt_hours_p("megawatt_hours", 4119),

    //Below are reserved enum values.
    other_unsigned("non_breaking_space", 0XFFFF);

    /**
     * Tags that can be placed in a unit's categories list; the constructor gives every unit an
     * empty list and nothing in this enum adds to it.
     */
    public enum Category {
        Temperature, Pressure
    }

    /**
     * Shared by every caller of getFirmwareSupportedUnits, which returns this same list object, so
     * it stays mutable after the static block fills it.
     */
    static private List<BACnetEngineeringUnits> firmwareSupportedUnitsList;

    // Units supported by the firmware, in the order the firmware expects them.
    static {
        // Java initializes the enum constants before later static initializers, so this block runs
        // after all constants above exist and each reference added here is already a live
        // constant.
        firmwareSupportedUnitsList = new ArrayList<BACnetEngineeringUnits>();
        // Position in this list is the firmware order, not the BACnet code order:
        // degrees_Fahrenheit (code 64) is index 0 and degrees_Celsius (code 62) is index 1.
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.degrees_Fahrenheit);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.degrees_Celsius);
        // Index 2 holds code 29, ahead of square_meters (code 0) at index 5, so the list is not
        // sorted by code.
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.percent_relative_humidity);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.percent);
        // percent_open comes from the manufacturer block (code 4109), so the firmware list mixes
        // standard codes with codes of 4096 and above.
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.percent_open);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits. square_meters);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.square_feet);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.milliamperes);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.amperes);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.volts);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilowatt_hours);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.btus);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.hertz);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.meters);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.feet);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilograms);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.pounds_mass);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.tons);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilograms_per_hour);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.pounds_mass_per_hour);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.parts_per_million);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilowatts);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.btus_per_hour);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.tons_refrigeration);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.pascals);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilopascals);
        // Here and at inches_of_water the display keys are "PSI" and "inches_wc" rather than the
        // constant names, so a lookup by display key must use those strings.
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.pounds_force_per_square_inch);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.inches_of_water);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.millimeters_of_mercury);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.inches_of_mercury);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.years);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.months);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.weeks);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.days);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.hours);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.minutes);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.seconds);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.meters_per_second);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.feet_per_minute);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.cubic_feet);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.cubic_meters);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.liters);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.us_gallons);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.cubic_feet_per_minute);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.liters_per_second);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.liters_per_minute);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.us_gallons_per_minute);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.revolutions_per_minute);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.btus_per_pound);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.delta_degrees_Fahrenheit);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.cubic_meters_per_hour);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.liters_per_hour);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.mega_btus);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilojoules_per_kilogram_dry_air);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.tons_per_hour);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.milliseconds);
        // Last of 57 entries; adding, removing or reordering a line above shifts the index of
        // every later unit wherever the firmware order is relied on.
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.cubic_meters_per_minute);
    }

    /**
     * Key for looking up display text; several constants share one key (other, no_units and
     * other_unsigned all use "non_breaking_space"), so a key does not identify a unit on its own.
     */
    String displayKey;
    /**
     * Numeric BACnet code; among the constants declared above each code appears once, so a code
     * lookup has at most one match.
     */
    int value;
    /**
     * Each constant owns a separate list, created in the constructor.
     */
    List<BACnetEngineeringUnits.Category> categories;

    /**
     * Called once per constant during class initialization; creating the categories list here
     * gives each unit its own list, so a tag added to one unit does not appear on another.
     */
    BACnetEngineeringUnits(String displayKey, int value) {
        categories = new ArrayList<BACnetEngineeringUnits.Category>();
        this.displayKey = displayKey;
        this.value = value;
    }

    /**
     * Linear scan over values(), which returns a fresh array copy on each call, stopping at the
     * first constant whose code equals value. Example: getUnits(64) returns degrees_Fahrenheit,
     * getUnits(65535) returns other_unsigned, and getUnits(237) returns null because no constant
     * holds that code.
     */
    public static BACnetEngineeringUnits getUnits(int value) {
        // Stays null unless a match is found, which is the result for any unknown code.
        BACnetEngineeringUnits baCnetEngineeringUnit = null;
        for (BACnetEngineeringUnits baCnetEngineeringUnit1 : values()) {
            if (baCnetEngineeringUnit1.getValue() == value) {
                baCnetEngineeringUnit = baCnetEngineeringUnit1;
                // Stopping at the first hit gives the same answer as the full scan in
                // getUnits(String), since codes do not repeat.
                break;
            }
        }
        return baCnetEngineeringUnit;
    }

    /**
     * Parses value as a decimal int and then matches codes as getUnits(int) does. Integer.valueOf
     * accepts a leading sign, so "-1" gives other, but null, an empty string, surrounding spaces,
     * hex such as "0xFFFF", or numbers beyond int range throw NumberFormatException, which the
     * catch turns into null. Example: "4102" returns pounds_per_square_inch_guage while "4102 "
     * returns null.
     */
    public static BACnetEngineeringUnits getUnits(String value) {
        BACnetEngineeringUnits baCnetEngineeringUnit = null;
        try {
            // intValue() below unboxes this for a primitive comparison with each constant's code.
            Integer valueInt = Integer.valueOf(value);
            // No early exit: the last matching unit wins
            for (BACnetEngineeringUnits baCnetEngineeringUnit1 : values()) {
                if (baCnetEngineeringUnit1.getValue() == valueInt.intValue()) {
                    baCnetEngineeringUnit = baCnetEngineeringUnit1;
                }
            }
        } catch (Exception e) {
            // Any exception, not only NumberFormatException, ends in a null result, so callers
            // cannot tell a malformed string from a well-formed but unknown code.
            baCnetEngineeringUnit = null;
        }
        return baCnetEngineeringUnit;
    }

    /**
     * Case-sensitive exact match on the display key, returning the first constant in declaration
     * order. Shared keys therefore resolve to the earlier constant: "pH" gives ph (234) rather
     * than ph_p (4115), "uS" gives microsiemens rather than microsiemens_p, and
     * "non_breaking_space" gives other. A lowercase "ph" matches nothing and yields null.
     */
    public static BACnetEngineeringUnits getUnitsFromDisplayKey(String key) {
        BACnetEngineeringUnits baCnetEngineeringUnit = null;
        for (BACnetEngineeringUnits baCnetEngineeringUnit1 : values()) {
            // The constant's key is the receiver of equals, so a null key does not throw;
            // equals(null) is false for every constant and the method returns null.
            if (baCnetEngineeringUnit1.getDisplayKey().equals(key)) {
                baCnetEngineeringUnit = baCnetEngineeringUnit1;
                break;
            }
        }
        return baCnetEngineeringUnit;
    }

    /**
     * Returns the key string used to fetch display text, not the text itself.
     */
    public String getDisplayKey() {
        return displayKey;
    }

    /**
     * Code as carried in BACnet, including -1 for other and 65535 for other_unsigned.
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the live list, not a copy, so a tag added through it stays on this constant for
     * every later caller.
     */
    public List<BACnetEngineeringUnits.Category> getCategories() {
        return categories;
    }

    /**
     * Returns the shared static list itself; a caller that adds, removes or reorders entries
     * changes what every other caller sees, so the firmware order holds only while callers leave
     * it unmodified.
     */
    public static List<BACnetEngineeringUnits> getFirmwareSupportedUnits() {
        return firmwareSupportedUnitsList;
    }
}
