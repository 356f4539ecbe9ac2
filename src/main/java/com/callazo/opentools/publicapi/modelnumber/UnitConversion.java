/*
 * Lists the conversions a PropertyOverride can name, and each constant carries a method name and a
 * readable label. toString returns the method name, so string concatenation prints that name,
 * while getDisplayName supplies the label for display. Most conversions come as a pair of a plain
 * and a "Unit"-prefixed constant, and the list ends with two division steps and a set-to-true
 * step.
 */
package com.callazo.opentools.publicapi.modelnumber;

public enum UnitConversion {
    /**
     * Temperature conversions, including differential and per-hour forms, followed by a thermistor
     * entry and a display-resolution entry that have no "Unit" partner.
     */
    convertFahrenheitToCelsius("convertFahrenheitToCelsius", "Fahrenheit to Celsius"),
    convertUnitFahrenheitToCelsius("convertUnitFahrenheitToCelsius", "Unit F to C"),
    convertFahrenheitToCelsiusDifferential("convertFahrenheitToCelsiusDifferential", "Fahrenheit to Celsius Differential"),
    convertUnitFahrenheitToCelsiusDifferential("convertUnitFahrenheitToCelsiusDifferential", "Unit F to C Differential"),
    convertFahrenheitPerHourToCelsiusPerHour("convertFahrenheitPerHourToCelsiusPerHour", "F/Hour to C/Hour"),
    convertUnitFahrenheitPerHourToCelsiusPerHour("convertUnitFahrenheitPerHourToCelsiusPerHour", "Unit F/Hour to C/Hour"),
    thermistorFahrenheitToCelsius("thermistorFahrenheitToCelsius", "Thermistor Fahrenheit to Celsius"),
    sensorDisplayResolutionOneToPointFive("sensorDisplayResolutionOneToPointFive", "Sensor Display Resolution 1 to 0.5"),
    /**
     * Energy-per-mass conversions; the differential form has no "Unit" counterpart.
     */
    convertBtuPerPoundToKiloJoulesPerKilogram("convertBtuPerPoundToKiloJoulesPerKilogram", "Btu Per Pound to KiloJoules Per Kilogram"),
    convertBtuPerPoundToKiloJoulesPerKilogramDifferential("convertBtuPerPoundToKiloJoulesPerKilogramDifferential", "Btu Per Pound to KiloJoules Per Kilogram Differential"),
    convertUnitBtuPerPoundToKiloJoulesPerKilogram("convertUnitBtuPerPoundToKiloJoulesPerKilogram", "Unit Btu Per Pound to KiloJoules Per Kilogram"),
    /**
     * Power conversions to kW, then energy conversions to kWh.
     */
    convertMBhToKW("convertMBhToKW", "MBtuh to Kilowatts"),
    convertUnitMBhToKW("convertUnitMBhToKW", "Unit MBtuh to kW"),
    convertBtuhToKW("convertBtuhToKW", "Btu/Hour to kW"),
    convertUnitBtuhToKW("convertUnitBtuhToKW", "Unit Btu/Hour to kW"),
    convertBtuToKWh("convertBtuToKWh", "Btu to kWh"),
    convertUnitBtuToKWh("convertUnitBtuToKWh", "Unit Btu to kWh"),
    /**
     * Pressure conversions from inches of water, to pascal or kilopascal.
     */
    convertInchOfWaterToPascal("convertInchOfWaterToPascal", "Inch Of Water to Pascal"),
    convertUnitInchOfWaterToPascal("convertUnitInchOfWaterToPascal", "Unit Inch Of Water to Pascal"),
    convertInchOfWaterToKiloPascal("convertInchOfWaterToKiloPascal", "Inch Of Water to KPa"),
    convertUnitInchOfWaterToKiloPascal("convertUnitInchOfWaterToKiloPascal", "Unit Inch Of Water to KPa"),
    /**
     * Volume and volumetric flow conversions from cubic feet and gallons.
     */
    convertCubicFeetPerHourToCubicMetersPerHour("convertCubicFeetPerHourToCubicMetersPerHour", "Cubic Feet per Hour to Cubic Meters per Hour"),
    convertUnitCubicFeetPerHourToCubicMetersPerHour("convertUnitCubicFeetPerHourToCubicMetersPerHour", "Unit Cubic Feet per Hour to Cubic Meters per Hour"),
    convertCubicFeetToCubicMeters("convertCubicFeetToCubicMeters", "Cubic Feet to Cubic Meters"),
    convertUnitCubicFeetToCubicMeters("convertUnitCubicFeetToCubicMeters", "Unit Cubic Feet to Cubic Meters"),
    convertGallonsToLiters("convertGallonsToLiters", "Gallons to Liters"),
    convertUnitGallonsToLiters("convertUnitGallonsToLiters", "Unit Gallons to Liters"),
    /**
     * Pressure conversions from PSI, to kPa or bar.
     */
    convertPsiToKpa("convertPsiToKpa", "PSI to kPa"),
    convertUnitPsiToKpa("convertUnitPsiToKpa", "Unit PSI to kPa"),
    convertPsiToBar("convertPsiToBar", "PSI to Bar"),
    convertUnitPsiToBar("convertUnitPsiToBar", "Unit PSI to Bar"),
    /**
     * Air flow, length and area conversions.
     */
    convertCfmToLitersPerSecond("convertCfmToLitersPerSecond", "CFM to Liters Per Second"),
    convertUnitCfmToLitersPerSecond("convertUnitCfmToLitersPerSecond", "Unit CFM to Liter Per Second"),
    convertInchToCentimeter("convertInchToCentimeter", "Inch to Centimeter"),
    convertUnitInchToCentimeter("convertUnitInchToCentimeter", "Unit Inch to Centimeter"),
    convertSquareInchToSquareCentimeter("convertSquareInchToSquareCentimeter ", "Square Inch to Square Centimeter"),
    convertUnitSquareInchToSquareCentimeter("convertUnitSquareInchToSquareCentimeter ", "Unit Square Inch to Square Centimeter"),
    convertGpmToLitersPerMinute("convertGpmToLitersPerMinute", "GPM to Liters Per Minute"),
    convertUnitGpmToLitersPerMinute("convertUnitGpmToLitersPerMinute", "Unit GPM to Liter Per Minute"),
    convertGallonsPerHourToLitersPerHour("convertGallonsPerHourToLitersPerHour", "Gallons Per Hour to Liters Per Hour"),
    convertUnitGallonsPerHourToLitersPerHour("convertUnitGallonsPerHourToLitersPerHour", "Unit Gallons Per Hour to Liters Per Hour"),
    /**
     * Refrigeration capacity to kW, then floor area.
     */
    convertTonsRefrigerationToKw("convertTonsRefrigerationToKw", "Tons-Refrigeration to kW"),
    convertUnitTonsRefrigerationToKw("convertUnitTonsRefrigerationToKw", "Unit Tons-Refrigeration to kW"),
    convertSquareFootToSquareMeter("convertSquareFootToSquareMeter", "Square Feet to Square Meters"),
    convertUnitSquareFootToSquareMeter("convertUnitSquareFootToSquareMeter", "Unit Square Foot to Square Meter"),
    /**
     * These last three constants change no unit; their labels describe dividing by 10, dividing by
     * 100 and setting to true.
     */
    divideBy10("divideBy10", "Divide By 10"),
    divideBy100("divideBy100", "Divide By 100"),
    setToTrue("setToTrue", "Set to True");

    /**
     * Returned by toString. Enum.valueOf matches the declared constant identifier, so looking up a
     * constant from toString output means searching this field, not calling valueOf.
     */
    private String methodName;
    /**
     * Free-text label returned by getDisplayName; unlike methodName it contains spaces and symbols
     * such as '/'.
     */
    private String displayName;

    /**
     * Enum constructors are implicitly private, so both strings are fixed for each constant when
     * the enum class initializes.
     */
    UnitConversion(String methodName, String displayName) {
        this.methodName = methodName;
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Overrides Enum.toString, so printing or concatenating a constant shows methodName instead of
     * name().
     */
    public String toString() {
        return methodName;
    }
}
