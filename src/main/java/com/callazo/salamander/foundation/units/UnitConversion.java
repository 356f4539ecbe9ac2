/*
 * Lists named unit conversions, each holding a method-name string and a display label, with a line
 * comment marking where the metric-to-imperial group starts. Callers read the label through
 * getDisplayName() and the method-name string through toString(), and the enum itself computes no
 * converted values. Both strings are fixed when each constant is built. The declaration order
 * fixes ordinal() and the order of values().
 */
package com.callazo.salamander.foundation.units;

/**
 * Each constant pairs a method-name string with a label for display. Because toString() returns
 * the method-name string rather than the constant identifier, the two can differ. name() and
 * valueOf() still work from the identifier.
 */
public enum UnitConversion {
    /**
     * Each constant passes its method-name string first and its label second, and the constructor
     * stores them in that order, so swapping the two arguments would make toString() return the
     * label instead.
     */
    convertFahrenheitToCelsius						("convertFahrenheitToCelsius",							"Fahrenheit to Celsius"),
    /**
     * In every constant declared here the method-name string is spelled exactly like the
     * identifier, so toString() and name() currently return the same text; renaming one without
     * the other breaks that match.
     */
    convertFahrenheitToCelsiusDifferential			("convertFahrenheitToCelsiusDifferential",				"Fahrenheit to Celsius Differential"),
    /**
     * Labels are free text written per constant and are not built from the identifier or the
     * method-name string, so editing a label changes only what getDisplayName() returns and leaves
     * toString(), name() and valueOf() unaffected.
     */
    convertUnitFahrenheitToCelsius					("convertUnitFahrenheitToCelsius",						"F/Hour to C/Hour"),
    convertUnitFahrenheitToCelsiusDifferential		("convertUnitFahrenheitToCelsiusDifferential",			"Unit F to C Differential"),
    convertFahrenheitPerHourToCelsiusPerHour		("convertFahrenheitPerHourToCelsiusPerHour", 			"Unit F/Hour to C/Hour"),
    convertUnitFahrenheitPerHourToCelsiusPerHour	("convertUnitFahrenheitPerHourToCelsiusPerHour", 		"Unit F to C"),
    thermistorFahrenheitToCelsius					("thermistorFahrenheitToCelsius", 						"Thermistor Fahrenheit to Celsius"),
    sensorDisplayResolutionOneToPointFive			("sensorDisplayResolutionOneToPointFive",				"Sensor Display Resolution 1 to 0.5"),
    convertBtuPerPoundToKiloJoulesPerKilogram		("convertBtuPerPoundToKiloJoulesPerKilogram",			"Btu Per Pound to KiloJoules Per Kilogram"),
    convertBtuPerPoundToKiloJoulesPerKilogramDifferential ("convertBtuPerPoundToKiloJoulesPerKilogramDifferential",	"Btu Per Pound to KiloJoules Per Kilogram Differential"),
    convertUnitBtuPerPoundToKiloJoulesPerKilogram	("convertUnitBtuPerPoundToKiloJoulesPerKilogram",		"Unit Joules Per Kg to KiloJoules Per Kg"),
    /**
     * Mixed-case abbreviations such as MBh and KW keep their exact case in the method-name string,
     * so any lookup that compares text against toString() must match case exactly.
     */
    convertMBhToKW									("convertMBhToKW",										"MBh to Kilowatts"),
    convertUnitMBhToKW								("convertUnitMBhToKW",									"Unit MBh to kW"),
    convertBtuhToKW									("convertBtuhToKW",										"Btu/Hour to kW"),
    convertUnitBtuhToKW								("convertUnitBtuhToKW",									"Unit Btu/Hour to kW"),
    convertBtuToKWh									("convertBtuToKWh",										"Btu to kWh"),
    convertUnitBtuToKWh								("convertUnitBtuToKWh",									"Unit Btu to kWh"),
    convertInchOfWaterToPascal						("convertInchOfWaterToPascal",							"Inch Of Water to Pascal"),
    convertUnitInchOfWaterToPascal					("convertUnitInchOfWaterToPascal",						"Unit Inch Of Water to Pascal"),
    convertInchOfWaterToKiloPascal					("convertInchOfWaterToKiloPascal",						"Inch Of Water to KPa"),
    convertUnitInchOfWaterToKiloPascal				("convertUnitInchOfWaterToKiloPascal",					"Unit Inch Of Water to KPa"),
    convertCubicFeetPerHourToCubicMetersPerHour		("convertCubicFeetPerHourToCubicMetersPerHour",			"Cubic Feet per Hour to Cubic Meters per Hour"),
    convertUnitCubicFeetPerHourToCubicMetersPerHour	("convertUnitCubicFeetPerHourToCubicMetersPerHour",		"Unit Cubic Feet per Hour to Cubic Meters per Hour"),
    convertCubicFeetToCubicMeters					("convertCubicFeetToCubicMeters",						"Cubic Feet to Cubic Meters"),
    convertUnitCubicFeetToCubicMeters				("convertUnitCubicFeetToCubicMeters",					"Unit Cubic Feet to Cubic Meters"),
    convertGallonsToLiters							("convertGallonsToLiters",								"Gallons to Liters"),
    convertUnitGallonsToLiters						("convertUnitGallonsToLiters",							"Unit Gallons to Liters"),
    convertPsiToKpa									("convertPsiToKpa",										"PSI to kPa"),
    convertUnitPsiToKpa								("convertUnitPsiToKpa",									"Unit PSI to kPa"),
    convertPsiToBar									("convertPsiToBar",										"PSI to Bar"),
    convertUnitPsiToBar								("convertUnitPsiToBar",									"Unit PSI to Bar"),
    convertCfmToLitersPerSecond						("convertCfmToLitersPerSecond",							"CFM to Liter Per Second"),
    convertUnitCfmToLitersPerSecond					("convertUnitCfmToLitersPerSecond",						"Unit CFM to Liter Per Second"),
    convertInchToCentimeter							("convertInchToCentimeter",								"Inch to Centimeter"),
    convertUnitInchToCentimeter						("convertUnitInchToCentimeter", 						"Unit Inch to Centimeter"),
    convertSquareInchToSquareCentimeter				("convertSquareInchToSquareCentimeter", 				"Square Inch to Square Centimeter"),
    convertUnitSquareInchToSquareCentimeter			("convertUnitSquareInchToSquareCentimeter", 			"Unit Square Inch to Square Centimeter"),
    convertGpmToLitersPerMinute						("convertGpmToLitersPerMinute",							"GPM to Liter Per Minute"),
    convertUnitGpmToLitersPerMinute					("convertUnitGpmToLitersPerMinute",						"Unit GPM to Liter Per Minute"),
    convertGallonsPerHourToLitersPerHour			("convertGallonsPerHourToLitersPerHour",				"Gallons Per Hour to Liters Per Hour"),
    convertUnitGallonsPerHourToLitersPerHour		("convertUnitGallonsPerHourToLitersPerHour",			"Unit Gallons Per Hour to Liters Per Hour"),
    convertTonsRefrigerationToKw					("convertTonsRefrigerationToKw",						"Tons-Refrigeration to kW"),
    convertUnitTonsRefrigerationToKw				("convertUnitTonsRefrigerationToKw",					"Unit Tons-Refrigeration to kW"),
    convertSquareFootToSquareMeter  				("convertSquareFootToSquareMeter",						"Square Foot to Square Meter"),
    convertUnitSquareFootToSquareMeter 				("convertUnitSquareFootToSquareMeter",					"Unit Square Foot to Square Meter"),
    /**
     * Every constant declared above the metric-to-imperial comment, including these, passes a
     * non-empty label.
     */
    divideBy10										("divideBy10", 											"Divide By 10"),
    divideBy100										("divideBy100", 										"Divide By 100"),
    setToTrue										("setToTrue", 											"Set to True"),
// metric to imperial
    convertCelsiusToFahrenheit						("convertCelsiusToFahrenheit",							""),
    convertCelsiusToFahrenheitDifferential			("convertCelsiusToFahrenheitDifferential",				""),
    convertKWToMBh									("convertKWToMBh",										""),
    convertKWToBtuh									("convertKWToBtuh", 									""),
    convertKWhToBtu									("convertKWhToBtu", 									""),
    convertKiloJoulesPerKilogramToBtuPerPound		("convertKiloJoulesPerKilogramToBtuPerPound",			""),
    convertKiloJoulesPerKilogramToBtuPerPoundDifferential   ("convertKiloJoulesPerKilogramToBtuPerPoundDifferential",   ""),
    convertPascalToInchOfWater						("convertPascalToInchOfWater",							""),
    convertKiloPascalToInchOfWater					("convertKiloPascalToInchOfWater",						""),
    convertKpaToPsi									("convertKpaToPsi",										""),
    convertBarToPsi									("convertBarToPsi",										""),
    convertCelsiusPerHourToFahrenheitPerHour		("convertCelsiusPerHourToFahrenheitPerHour",			""),
    convertLitersPerSecondToCfm						("convertLitersPerSecondToCfm",							""),
    convertCubicMetersPerHourToCubicFeetPerHour		("convertCubicMetersPerHourToCubicFeetPerHour",			""),
    convertLitersPerHourToGallonsPerHour			("convertLitersPerHourToGallonsPerHour",				""),
    convertLitersPerMinuteToGpm						("convertLitersPerMinuteToGpm",							""),
    convertCubicMetersToCubicFeet					("convertCubicMetersToCubicFeet",						""),
    convertLitersToGallons							("convertLitersToGallons",								""),
    convertCentimeterToInch							("convertCentimeterToInch",								"Centimeter to Inch"),
    convertSquareCentimeterToSquareInch				("convertSquareCentimeterToSquareInch",					"Square Centimeter to Square Inch"),
    /**
     * As the last constant this has the highest ordinal, equal to values().length minus one, and a
     * constant appended after it would take the next ordinal.
     */
    convertKwToTonsRefrigeration					("convertKwToTonsRefrigeration",						""),
    /**
     * Adding constants anywhere but the end shifts ordinal() values and the order of values() for
     * every constant after the insertion point.
     */
    ;

    /**
     * Both fields are assigned only by the constructor, so each constant's strings stay the same
     * for the life of the program.
     */
    private String methodName;
    /**
     * Holds the constructor's second argument; every constant here passes a string literal, so the
     * value is never null, though it may be empty.
     */
    private String displayName;

    /**
     * The constructor runs once per constant when the enum class is initialised and stores both
     * arguments without checking them, so a null or empty value would pass straight through to the
     * getters.
     */
    UnitConversion(String methodName, String displayName) {
        this.methodName=methodName;
        this.displayName=displayName;
    }

    /**
     * In the metric-to-imperial group, only the centimeter and square-centimeter entries have text
     * here. The rest return an empty string.
     */
    public String getDisplayName() {
        // The stored field is returned with no fallback to toString() or name(), so the empty
        // labels reach callers unchanged.
        return displayName;
    }

    /**
     * Returns the method-name string exactly as written in the constant's declaration, so string
     * concatenation and logging show it rather than name(). To look up a constant by this text,
     * search values(), because valueOf() matches only identifiers.
     */
    @Override
    public String toString() {
        // With the current constants this equals name(): for example convertPsiToBar.toString()
        // yields "convertPsiToBar". The two would diverge only if a declaration's first argument
        // were changed.
        return methodName;
    }
}
