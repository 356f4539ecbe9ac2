/*
 * Names a set of engineering units, each tied to an integer code and a display key string, and
 * offers lookups in both directions plus a subset reported as firmware supported. The codes run
 * from 0 to 236 in one block and from 0x1000 to 0x1017 in a second, with -1 and 65535 at the ends;
 * every code is distinct, while some display keys repeat. getUnits maps a code, given as an int or
 * as numeric text, back to a constant, and getUnitsFromDisplayKey maps a key back.
 * getFirmwareSupportedUnits hands out a list that is filled once when the class loads.
 */
package com.callazo.green.toolscommon.utility.foundation;

import java.util.ArrayList;
import java.util.List;

/**
 * Codes are not ordinals: other is declared first, with ordinal 0 and code -1, so square_meters
 * has ordinal 1 but code 0. Use getValue, never ordinal(), when a code is needed.
 */
public enum BACnetEngineeringUnits {
    /**
     * Code -1 sits outside the 0 to 236 block. Its key is shared with no_units and other_unsigned,
     * and because other is declared first, getUnitsFromDisplayKey("non_breaking_space") always
     * returns other and never the other two.
     */
    other("non_breaking_space", -1),
    square_meters("square_meters", 0),
    square_feet("square_feet", 1),
    milliamperes("milliamperes", 2),
    amperes("amperes", 3),
    ohms("ohms", 4),
    volts("volts", 5),
    kilovolts("kilovolts", 6),
    megavolts("megavolts", 7),
    volt_amperes("volt_amperes", 8),
    kilovolt_amperes("kilovolt_amperes", 9),
    megavolt_amperes("megavolt_amperes", 10),
    volt_amperes_reactive("volt_amperes_reactive", 11),
    kilovolt_amperes_reactive("kilovolt_amperes_reactive", 12),
    megavolt_amperes_reactive("megavolt_amperes_reactive", 13),
    degrees_phase("degrees_phase", 14),
    power_factor("power_factor", 15),
    joules("joules", 16),
    kilojoules("kilojoules", 17),
    watt_hours("watt_hours", 18),
    kilowatt_hours("kilowatt_hours", 19),
    btus("btus", 20),
    therms("therms", 21),
    ton_hours("ton_hours", 22),
    joules_per_kilogram_dry_air("joules_per_kilogram_dry_air", 23),
    btus_per_pound_dry_air("btus_per_pound_dry_air", 24),
    cycles_per_hour("cycles_per_hour", 25),
    cycles_per_minute("cycles_per_minute", 26),
    hertz("hertz", 27),
    grams_of_water_per_kilogram_dry_air("grams_of_water_per_kilogram_dry_air", 28),
    /**
     * Some keys are abbreviations rather than the constant's name, such as rh here and PSI,
     * inches_wc, CFM and RPM below, so name() and getDisplayKey() cannot stand in for each other.
     */
    percent_relative_humidity("rh", 29),
    millimeters("millimeters", 30),
    meters("meters", 31),
    inches("inches", 32),
    feet("feet", 33),
    watts_per_square_foot("watts_per_square_foot", 34),
    watts_per_square_meter("watts_per_square_meter", 35),
    lumens("lumens", 36),
    luxes("luxes", 37),
    foot_candles("foot_candles", 38),
    kilograms("kilograms", 39),
    pounds_mass("pounds_mass", 40),
    tons("tons", 41),
    kilograms_per_second("kilograms_per_second", 42),
    kilograms_per_minute("kilograms_per_minute", 43),
    kilograms_per_hour("kilograms_per_hour", 44),
    pounds_mass_per_minute("pounds_mass_per_minute", 45),
    pounds_mass_per_hour("pounds_mass_per_hour", 46),
    watts("watts", 47),
    kilowatts("kilowatts", 48),
    megawatts("megawatts", 49),
    btus_per_hour("btus_per_hour", 50),
    horsepower("horsepower", 51),
    tons_refrigeration("tons_refrigeration", 52),
    pascals("pascals", 53),
    kilopascals("kilopascals", 54),
    bars("bars", 55),
    pounds_force_per_square_inch("PSI", 56),
    centimeters_of_water("centimeters_of_water", 57),
    inches_of_water("inches_wc", 58),
    millimeters_of_mercury("millimeters_of_mercury", 59),
    centimeters_of_mercury("centimeters_of_mercury", 60),
    inches_of_mercury("inches_of_mercury", 61),
    degrees_Celsius("degrees_Celsius", 62),
    degrees_Kelvin("degrees_Kelvin", 63),
    degrees_Fahrenheit("degrees_Fahrenheit", 64),
    degree_days_Celsius("degree_days_Celsius", 65),
    degree_days_Fahrenheit("degree_days_Fahrenheit", 66),
    years("years", 67),
    months("months", 68),
    weeks("weeks", 69),
    days("days", 70),
    hours("hours", 71),
    minutes("minutes", 72),
    seconds("seconds", 73),
    meters_per_second("meters_per_second", 74),
    kilometers_per_hour("kilometers_per_hour", 75),
    feet_per_second("feet_per_second", 76),
    feet_per_minute("feet_per_minute", 77),
    miles_per_hour("miles_per_hour", 78),
    cubic_feet("cubic_feet", 79),
    cubic_meters("cubic_meters", 80),
    imperial_gallons("imperial_gallons", 81),
    liters("liters", 82),
    us_gallons("us_gallons", 83),
    cubic_feet_per_minute("CFM", 84),
    cubic_meters_per_second("cubic_meters_per_second", 85),
    imperial_gallons_per_minute("imperial_gallons_per_minute", 86),
    liters_per_second("liters_per_second", 87),
    liters_per_minute("liters_per_minute", 88),
    us_gallons_per_minute("us_gallons_per_minute", 89),
    degrees_angular("degrees_angular", 90),
    degrees_Celsius_per_hour("degrees_Celsius_per_hour", 91),
    degrees_Celsius_per_minute("degrees_Celsius_per_minute", 92),
    degrees_Fahrenheit_per_hour("degrees_Fahrenheit_per_hour", 93),
    degrees_Fahrenheit_per_minute("degrees_Fahrenheit_per_minute", 94),
    /**
     * Code 95 shares its key with other, so a lookup by code finds this constant but a lookup by
     * key never does.
     */
    no_units("non_breaking_space", 95),
    parts_per_million("parts_per_million", 96),
    parts_per_billion("parts_per_billion", 97),
    percent("percent_symb", 98),
    percent_per_second("per_second", 99),
    per_minute("per_minute", 100),
    per_second("per_second", 101),
    psi_per_degree_Fahrenheit("psi_per_degree_Fahrenheit", 102),
    radians("radians", 103),
    revolutions_per_minute("RPM", 104),
    currency1("currency1", 105),
    currency2("currency2", 106),
    currency3("currency3", 107),
    currency4("currency4", 108),
    currency5("currency5", 109),
    currency6("currency6", 110),
    currency7("currency7", 111),
    currency8("currency8", 112),
    currency9("currency9", 113),
    currency10("currency10", 114),
    square_inches("square_inches", 115),
    square_centimeters("square_cm", 116),
    btus_per_pound("btus_per_pound", 117),
    centimeters("centimeters", 118),
    pounds_mass_per_second("pounds_mass_per_second", 119),
    delta_degrees_Fahrenheit("delta_degrees_Fahrenheit", 120),
    delta_degrees_Kelvin("delta_degrees_Kelvin", 121),
    kilohms("kilohms", 122),
    megohms("megohms", 123),
    millivolts("", 124),
    kilojoules_per_kilogram("kilojoules_per_kilogram", 125),
    megajoules("megajoules", 126),
    joules_per_degree_Kelvin("joules_per_degree_Kelvin", 127),
    joules_per_kilogram_degree_Kelvin("joules_per_kilogram_degree_Kelvin", 128),
    kilohertz("kilohertz", 129),
    megahertz("megahertz", 130),
    per_hour("per_hour", 131),
    milliwatts("milliwatts", 132),
    hectopascals("hectopascals", 133),
    millibars("millibars", 134),
    cubic_meters_per_hour("cubic_meters_per_hour", 135),
    liters_per_hour("liters_per_hour", 136),
    kilowatt_hours_per_square_meter("kilowatt_hours_per_square_meter", 137),
    kilowatt_hours_per_square_foot("kilowatt_hours_per_square_foot", 138),
    megajoules_per_square_meter("megajoules_per_square_meter", 139),
    megajoules_per_square_foot("megajoules_per_square_foot", 140),
    watts_per_square_meter_degree_kelvin("watts_per_square_meter_degree_kelvin", 141),
    cubic_feet_per_second("CFS", 142),
    percent_obscuration_per_foot("", 143),
    percent_obscuration_per_meter("", 144),
    milliohms("", 145),
    megawatt_hours("", 146),
    kilo_btus("", 147),
    mega_btus("megabtus", 148),
    kilojoules_per_kilogram_dry_air("kilojoules_per_kilogram_dry_air", 149),
    megajoules_per_kilogram_dry_air("", 150),
    kilojoules_per_degree_Kelvin("", 151),
    megajoules_per_degree_Kelvin("", 152),
    newton("", 153),
    grams_per_second("", 154),
    grapms_per_minute("", 155),
    tons_per_hour("tons_per_hour", 156),
    kilo_btus_per_hour("", 157),
    hundredths_seconds("", 158),
    milliseconds("milliseconds", 159),
    newton_meters("", 160),
    millimeters_per_second("", 161),
    millimeters_per_minute("", 162),
    meters_per_minute("", 163),
    meters_per_hour("", 164),
    cubic_meters_per_minute("cubic_meters_per_minute", 165),
    meters_per_second_per_second("", 166),
    amperes_per_meter("", 167),
    amperes_per_square_meter("", 168),
    ampere_square_meter("", 169),
    farads("", 170),
    henrys("", 171),
    ohm_meters("", 172),
    siemens("", 173),
    siemens_per_meter("", 174),
    telsas("", 175),
    volts_per_degree_Kelvin("", 176),
    volts_per_meter("", 177),
    webers("", 178),
    candelas("", 179),
    candelas_per_square_meter("", 180),
    degrees_Kelvin_per_hour("", 181),
    degrees_Kelvin_per_minute("", 182),
    joule_seconds("", 183),
    radians_per_second("", 184),
    square_meters_per_Newton("", 185),
    kilograms_per_cubic_meter("", 186),
    newton_seconds("", 187),
    newtons_per_meter("", 188),
    watts_per_meter_per_degree_Kelvin("", 189),
    microsiemens("", 190),
    cubic_feet_per_hour("", 191),
    us_gallons_per_hour("", 192),
    kilometers("", 193),
    micrometers("", 194),
    grams("", 195),
    milligrams("", 196),
    milliliters("", 197),
    milliliters_per_second("", 198),
    decibels("", 199),
    decibels_millivolt("", 200),
    decibels_volt("", 201),
    millisiemens("", 202),
    watt_hours_reactive("", 203),
    kilowatt_hours_reactive("", 204),
    megawatt_hours_reactive("", 205),
    millimeters_of_water("", 206),
    per_mille("", 207),
    grams_per_gram("", 208),
    kilograms_per_kilogram("", 209),
    grams_per_kilogram("", 210),
    milligrams_per_gram("", 211),
    milligrams_per_kilogram("", 212),
    grams_per_milliliter("", 213),
    grams_per_liter("", 214),
    milligrams_per_liter("", 215),
    micrograms_per_liter("", 216),
    grams_per_cubic_meter("", 217),
    milligrams_per_cubic_meter("", 218),
    micrograms_per_cubic_meter("", 219),
    nanograms_per_cubic_meter("", 220),
    grams_per_cubic_centimeter("", 221),
    becquerels("", 222),
    kilobecquerels("", 223),
    megabecquerels("", 224),
    gray("", 225),
    milligray("", 226),
    microgray("", 227),
    sieverts("", 228),
    millisieverts("", 229),
    microsieverts("", 230),
    microsieverts_per_hour("", 231),
    decibels_a("", 232),
    nephelometric_turbidity_unit("", 233),
    ph("", 234),
    grams_per_square_meter("", 235),
    minutes_per_degree_kelvin("", 236),


    /**
     * The second block starts at 0x1000 (4096), far above 236, so the two ranges cannot collide;
     * it runs in steps of one up to 0x1017 (4119).
     */
    delta_degrees_Celsius("delta_degrees_Celsius", 0x1000),
    us_kilogallons("us_kilogallons", 0x1001),
    /**
     * Constants ending in _p have their own codes, apart from the same-named unit in the first
     * block: us_gallons_per_hour is 192 and this one is 4098, so getUnits returns whichever
     * matches the code given. A key lookup for "us_gallons_per_hour" reaches this constant, since
     * the one at 192 has a different key.
     */
    us_gallons_per_hour_p("us_gallons_per_hour", 0x1002),
    us_gallons_per_second("us_gallons_per_second", 0x1003),
    us_kilogallons_per_hour("us_kilogallons_per_hour", 0x1004),
    us_kilogallons_per_minute("us_kilogallons_per_minute", 0x1005),
    pounds_per_square_inch_guage("PSIG", 0x1006),
    kilopounds_per_hour("kilopounds_per_hour", 0x1007),
    megabtus_per_hour("megabtus_per_hour", 0x1008),
    millimeters_of_water_p("millimeters_of_water", 0x1009),
    cubic_feet_per_hour_p("cubic_feet_per_hour", 0x100A),
    kilocubic_feet_per_minute("kilocubic_feet_per_minute", 0x100B),
    kilocubic_feet_per_hour("kilocubic_feet_per_hour", 0x100C),
    percent_open("percent_Open", 0x100D),
    kilowatt_hours_per_pulse("kilowatt_hours_per_pulse", 0x100E),
    pulses("pulses", 0x100F),

    kilpounds_mass("kilopounds", 0x1010),
    kilocubic_feet("kilocubic_feet", 0x1011),

    microsiemens_p("uS", 0x1012),
    ph_p("pH", 0x1013),
    microseconds("usec", 0x1014),
    kilocalories_per_minute("kilocalories_per_minute", 0x1015),
    steps("steps", 0x1016),
    megawatt_hours_p("megawatt_hours", 0x1017),
    /**
     * 65535 is 0xFFFF, the same sixteen bits as -1 read as unsigned, yet it is a separate code
     * from other's -1, so getUnits(-1) and getUnits(65535) return different constants.
     */
    other_unsigned("non_breaking_space", 65535);

    /**
     * These two fields are package-private and not final, so code in this package could reassign
     * the key or code of a constant for every user of it; outside the package only the getters
     * reach them.
     */
    String displayKey;
    int value;
    /**
     * An enum constructor runs once per constant while the class initializes, before any static
     * field below gets its value.
     */
    BACnetEngineeringUnits(String displayKey, int value)
    {
        this.displayKey = displayKey;
        this.value = value;
    }

    public static enum Category {
        Temperature,
        Pressure;
    }
    List<Category> categories = new ArrayList<Category>();

    /**
     * Scans values() linearly, which copies the constant array on each call, and returns the
     * constant with this code. It returns null when no constant has the code, for example 237 or
     * 0x1018, so callers must check for null.
     */
    public static BACnetEngineeringUnits getUnits(int value)
    {
        for (BACnetEngineeringUnits baCnetEngineeringUnit : BACnetEngineeringUnits.values()) {
            if (baCnetEngineeringUnit.getValue() == value) {
                return baCnetEngineeringUnit;
            }
        }
        return null;
    }

    /**
     * Takes the code as decimal text and returns null instead of throwing when the text is not a
     * whole number, including null, blank or "12.5"; "58" yields inches_of_water.
     */
    public static BACnetEngineeringUnits getUnits(String value) {
        Integer valueInt;
        BACnetEngineeringUnits units = null;
        try {
            // Any parse failure jumps straight to the catch and leaves units null; text outside
            // int range, such as "4294967295", fails here too.
            valueInt = Integer.valueOf(value);
            for (BACnetEngineeringUnits baCnetEngineeringUnit : BACnetEngineeringUnits.values()) {
                // valueInt is unboxed for this comparison. The loop does not stop at a match and
                // would keep the last one, which gives the same answer as getUnits(int) only
                // because no two codes repeat.
                if (baCnetEngineeringUnit.getValue() == valueInt) {
                    units = baCnetEngineeringUnit;
                }
            }
        } catch (Exception e) {
            // The catch takes every Exception, not only parse errors, so any failure during the
            // scan also ends in null.
            units = null;
        }
        return units;
    }

    /**
     * The match is exact and case-sensitive: "psi" finds nothing, while "PSI" finds
     * pounds_force_per_square_inch. A null argument returns null rather than throwing, because
     * equals(null) is false for every key, and no key is null.
     */
    public static BACnetEngineeringUnits getUnitsFromDisplayKey(String displayKey)
    {
        for (BACnetEngineeringUnits baCnetEngineeringUnit : BACnetEngineeringUnits.values()) {
            // The method returns on the first hit in declaration order, which decides the winner
            // among constants that share a key.
            if (baCnetEngineeringUnit.getDisplayKey().equals(displayKey)) {
                return baCnetEngineeringUnit;
            }
        }
        return null;
    }

    public String getDisplayKey()
    {
        return displayKey;
    }

    public int getValue()
    {
        return value;
    }

    public List<Category> getCategories()
    {
        return categories;
    }

    /**
     * Static initializers run in textual order, so this field's initializer runs before the static
     * block below, and the block adds to a list that already exists. Every caller of
     * getFirmwareSupportedUnits gets this same object.
     */
    private static List<BACnetEngineeringUnits> firmwareSupportedUnitsList = new ArrayList<BACnetEngineeringUnits>();

    static {
        // Temperatures
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.degrees_Fahrenheit);
        // The order of the add calls is the order callers get back. Each of the 57 constants in
        // the block is added once, so the list has no duplicates.
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.degrees_Celsius);

        // Humidity
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.percent_relative_humidity);

        // Percentage
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.percent);

        // Analog Outputs
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.percent_open);

        // Areas
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.square_meters);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.square_feet);

        // Currents
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.milliamperes);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.amperes);

        // Voltages
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.volts);

        // Energies
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilowatt_hours);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.btus);

        // Frequencies
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.hertz);

        // Lengths
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.meters);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.feet);

        // Masses/Masse Flows
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilograms);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.pounds_mass);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.tons);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilograms_per_hour);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.pounds_mass_per_hour);

        // Percentages/ppm
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.parts_per_million);

        // Powers
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilowatts);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.btus_per_hour);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.tons_refrigeration);

        // Pressures
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.pascals);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilopascals);

        // Converted Pressure Units
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.pounds_force_per_square_inch);
        // These four keep their abbreviated keys, so a key lookup of "PSI" or "inches_wc" resolves
        // back to these listed constants.
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.inches_of_water);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.millimeters_of_mercury);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.inches_of_mercury);

        // time start
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.years);
        // The seven time units are added from largest to smallest; milliseconds is kept out of
        // this group and added near the end.
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.months);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.weeks);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.days);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.hours);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.minutes);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.seconds);
        // time end

        //velocity start
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.meters_per_second);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.feet_per_minute);
        // velocity end

        // Volumes
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.cubic_feet);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.cubic_meters);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.liters);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.us_gallons);

        //Volume Flows
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.cubic_feet_per_minute);
        // cubic_feet_per_minute, added just above, is the CFM key entry, and the per-hour volume
        // flows are added separately further down.
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.liters_per_second);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.liters_per_minute);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.us_gallons_per_minute);

        //rpm
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.revolutions_per_minute);

        //energy per mass
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.btus_per_pound);

        // delta Temperature
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.delta_degrees_Fahrenheit);

        // more volume flows
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.cubic_meters_per_hour);
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.liters_per_hour);

        // Energy / Specific Enthalpy
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.mega_btus);
        // mega_btus is the constant whose key is "megabtus", not megabtus_per_hour from the upper
        // block, which stays out of this list.
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.kilojoules_per_kilogram_dry_air);

        // Mass flow
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.tons_per_hour);

        // mseconds
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.milliseconds);

        // cubic meters per minute
        firmwareSupportedUnitsList.add(BACnetEngineeringUnits.cubic_meters_per_minute);
    }

    /**
     * Returns the live list, not a copy: a caller that adds or removes entries changes what every
     * later caller sees. A contains() check on it is a linear scan over the 57 entries.
     */
    public static List<BACnetEngineeringUnits> getFirmwareSupportedUnits() {
        return firmwareSupportedUnitsList;
    }
}
