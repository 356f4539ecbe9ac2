/*
 * Converts numeric values between imperial and metric units, and formats the results for display.
 * callUnitConverterMethod maps a UnitConversion constant to one static conversion method. The
 * convertUnit... methods ignore the input value and return a fixed number instead. formatNumber
 * reads optional attributes from a dom4j scale element, and may half-round to the nearest 0.5
 * through halfRound. It then builds a DecimalFormat pattern with getConversionFormat.
 * getConversionMethodsJS lists the conversions that have a display name as JavaScript source. The
 * class holds no state, so any method may be called at any time.
 */
package com.callazo.salamander.foundation.units;

import com.callazo.salamander.common.Dom4JUtility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.dom4j.Element;

/**
 * Holds only static members and no fields, so every call depends only on its arguments.
 */
public class UnitConverter
{
    /**
     * Builds a JavaScript snippet that fills a "methods" array with the reference and display
     * names of every conversion that has a display name.
     */
    public static String getConversionMethodsJS()
    {
        // Counts only the entries that are written, so the JavaScript array stays dense: if the
        // second constant has an empty display name, the third becomes methods[1].
        int index = 0;
        StringBuilder sb = new StringBuilder("methods = new Array();\n");
        for (UnitConversion method : UnitConversion.values())
        {
            // A constant whose display name is exactly the empty string is left out of the array
            // entirely.
            if (!"".equals(method.getDisplayName()))
            {
                // referenceName is the constant's string form, and displayName is pasted between
                // single quotes as it stands.
                sb.append("methods[").append(index).append("] = new Object();\n")
                        .append("methods[").append(index).append("].referenceName = '").append(method).append("';\n")
                        .append("methods[").append(index).append("].displayName = '").append(method.getDisplayName()).append("';\n");
                index++;
            }
        }
        return sb.toString();
    }

    /**
     * Finds the target by comparing against each constant in turn with reference equality, and the
     * first match wins. The convertUnit... branches, thermistorFahrenheitToCelsius,
     * sensorDisplayResolutionOneToPointFive and setToTrue all ignore d and return a fixed value. A
     * constant with no branch here, or a null argument, falls through to 0.0.
     */
    public static double callUnitConverterMethod(UnitConversion conversionMethod, double d)
    {
        if (conversionMethod == UnitConversion.convertFahrenheitToCelsius)
            return convertFahrenheitToCelsius(d);
        if (conversionMethod == UnitConversion.convertFahrenheitToCelsiusDifferential)
            return convertFahrenheitToCelsiusDifferential(d);
        if (conversionMethod == UnitConversion.convertUnitFahrenheitToCelsius)
            return convertUnitFahrenheitToCelsius();
        if (conversionMethod == UnitConversion.convertUnitFahrenheitToCelsiusDifferential)
            return convertUnitFahrenheitToCelsiusDifferential();
        if (conversionMethod == UnitConversion.convertCelsiusToFahrenheit)
            return convertCelsiusToFahrenheit(d);
        if (conversionMethod == UnitConversion.convertCelsiusToFahrenheitDifferential)
            return convertCelsiusToFahrenheitDifferential(d);
        if (conversionMethod == UnitConversion.convertBtuPerPoundToKiloJoulesPerKilogram)
            return convertBtuPerPoundToKiloJoulesPerKilogram(d);
        if (conversionMethod == UnitConversion.convertBtuPerPoundToKiloJoulesPerKilogramDifferential)
            return convertBtuPerPoundToKiloJoulesPerKilogramDifferential(d);
        if (conversionMethod == UnitConversion.convertUnitBtuPerPoundToKiloJoulesPerKilogram)
            return convertUnitBtuPerPoundToKiloJoulesPerKilogram();
        if (conversionMethod == UnitConversion.convertMBhToKW)
            return convertMBhToKW(d);
        if (conversionMethod == UnitConversion.convertUnitMBhToKW)
            return convertUnitMBhToKW();
        if (conversionMethod == UnitConversion.convertKWToMBh)
            return convertKWToMBh(d);
        if (conversionMethod == UnitConversion.convertBtuhToKW)
            return convertBtuhToKW(d);
        if (conversionMethod == UnitConversion.convertUnitBtuhToKW)
            return convertUnitBtuhToKW();
        if (conversionMethod == UnitConversion.convertKWToBtuh)
            return convertKWToBtuh(d);
        if (conversionMethod == UnitConversion.convertBtuToKWh)
            return convertBtuToKWh(d);
        if (conversionMethod == UnitConversion.convertUnitBtuToKWh)
            return convertUnitBtuToKWh();
        if (conversionMethod == UnitConversion.convertKWhToBtu)
            return convertKWhToBtu(d);
        if (conversionMethod == UnitConversion.convertKiloJoulesPerKilogramToBtuPerPound)
            return convertKiloJoulesPerKilogramToBtuPerPound(d);
        if (conversionMethod == UnitConversion.convertKiloJoulesPerKilogramToBtuPerPoundDifferential)
            return convertKiloJoulesPerKilogramToBtuPerPoundDifferential(d);
        if (conversionMethod == UnitConversion.convertInchOfWaterToPascal)
            return convertInchOfWaterToPascal(d);
        if (conversionMethod == UnitConversion.convertUnitInchOfWaterToPascal)
            return convertUnitInchOfWaterToPascal();
        if (conversionMethod == UnitConversion.convertPascalToInchOfWater)
            return convertPascalToInchOfWater(d);
        if (conversionMethod == UnitConversion.convertInchOfWaterToKiloPascal)
            return convertInchOfWaterToKiloPascal(d);
        if (conversionMethod == UnitConversion.convertUnitInchOfWaterToKiloPascal)
            return convertUnitInchOfWaterToKiloPascal();
        if (conversionMethod == UnitConversion.convertKiloPascalToInchOfWater)
            return convertKiloPascalToInchOfWater(d);
        if (conversionMethod == UnitConversion.convertPsiToKpa)
            return convertPsiToKpa(d);
        if (conversionMethod == UnitConversion.convertUnitPsiToKpa)
            return convertUnitPsiToKpa();
        if (conversionMethod == UnitConversion.convertKpaToPsi)
            return convertKpaToPsi(d);
        if (conversionMethod == UnitConversion.convertPsiToBar)
            return convertPsiToBar(d);
        if (conversionMethod == UnitConversion.convertUnitPsiToBar)
            return convertUnitPsiToBar();
        if (conversionMethod == UnitConversion.convertBarToPsi)
            return convertBarToPsi(d);
        if (conversionMethod == UnitConversion.convertFahrenheitPerHourToCelsiusPerHour)
            return convertFahrenheitPerHourToCelsiusPerHour(d);
        if (conversionMethod == UnitConversion.convertUnitFahrenheitPerHourToCelsiusPerHour)
            return convertUnitFahrenheitPerHourToCelsiusPerHour();
        if (conversionMethod == UnitConversion.convertCelsiusPerHourToFahrenheitPerHour)
            return convertCelsiusPerHourToFahrenheitPerHour(d);
        if (conversionMethod == UnitConversion.thermistorFahrenheitToCelsius)
            return thermistorFahrenheitToCelsius();
        if (conversionMethod == UnitConversion.sensorDisplayResolutionOneToPointFive)
            return sensorDisplayResolutionOneToPointFive();
        if (conversionMethod == UnitConversion.convertCfmToLitersPerSecond)
            return convertCfmToLitersPerSecond(d);
        if (conversionMethod == UnitConversion.convertUnitCfmToLitersPerSecond)
            return convertUnitCfmToLitersPerSecond();
        if (conversionMethod == UnitConversion.convertLitersPerSecondToCfm)
            return convertLitersPerSecondToCfm(d);
        if (conversionMethod == UnitConversion.convertCubicFeetPerHourToCubicMetersPerHour)
            return convertCubicFeetPerHourToCubicMetersPerHour(d);
        if (conversionMethod == UnitConversion.convertUnitCubicFeetPerHourToCubicMetersPerHour)
            return convertUnitCubicFeetPerHourToCubicMetersPerHour();
        if (conversionMethod == UnitConversion.convertCubicMetersPerHourToCubicFeetPerHour)
            return convertCubicMetersPerHourToCubicFeetPerHour(d);
        if (conversionMethod == UnitConversion.convertInchToCentimeter)
            return convertInchToCentimeter(d);
        if (conversionMethod == UnitConversion.convertUnitInchToCentimeter)
            return convertUnitInchToCentimeter();
        if (conversionMethod == UnitConversion.convertCentimeterToInch)
            return convertCentimeterToInch(d);
        if (conversionMethod == UnitConversion.convertSquareInchToSquareCentimeter)
            return convertSquareInchToSquareCentimeter(d);
        if (conversionMethod == UnitConversion.convertUnitSquareInchToSquareCentimeter)
            return convertUnitSquareInchToSquareCentimeter();
        if (conversionMethod == UnitConversion.convertSquareCentimeterToSquareInch)
            return convertSquareCentimeterToSquareInch(d);
        if (conversionMethod == UnitConversion.convertGpmToLitersPerMinute)
            return convertGpmToLitersPerMinute(d);
        if (conversionMethod == UnitConversion.convertUnitGpmToLitersPerMinute)
            return convertUnitGpmToLitersPerMinute();
        if (conversionMethod == UnitConversion.convertUnitGallonsPerHourToLitersPerHour)
            return convertUnitGallonsPerHourToLitersPerHour();
        if (conversionMethod == UnitConversion.convertLitersPerMinuteToGpm)
            return convertLitersPerMinuteToGpm(d);
        if (conversionMethod == UnitConversion.convertCubicFeetToCubicMeters)
            return convertCubicFeetToCubicMeters(d);
        if (conversionMethod == UnitConversion.convertUnitCubicFeetToCubicMeters)
            return convertUnitCubicFeetToCubicMeters();
        if (conversionMethod == UnitConversion.convertCubicMetersToCubicFeet)
            return convertCubicMetersToCubicFeet(d);
        if (conversionMethod == UnitConversion.convertGallonsToLiters)
            return convertGallonsToLiters(d);
        if (conversionMethod == UnitConversion.convertUnitGallonsToLiters)
            return convertUnitGallonsToLiters();
        if (conversionMethod == UnitConversion.convertLitersToGallons)
            return convertLitersToGallons(d);
        if (conversionMethod == UnitConversion.convertTonsRefrigerationToKw)
            return convertTonsRefrigerationToKw(d);
        if (conversionMethod == UnitConversion.convertUnitTonsRefrigerationToKw)
            return convertUnitTonsRefrigerationToKw();
        if (conversionMethod == UnitConversion.convertKwToTonsRefrigeration)
            return convertKwToTonsRefrigeration(d);
        if (conversionMethod == UnitConversion.convertSquareFootToSquareMeter)
            return convertSquareFootToSquareMeter(d);
        if (conversionMethod == UnitConversion.convertUnitSquareFootToSquareMeter)
            return convertUnitSquareFootToSquareMeter();
        if (conversionMethod == UnitConversion.divideBy10)
            return divideBy10(d);
        if (conversionMethod == UnitConversion.divideBy100)
            return divideBy100(d);
        if (conversionMethod == UnitConversion.setToTrue)
            return setToTrue();
        // Reached for any conversion not matched above; callers cannot tell this result apart from
        // a real conversion that yields 0.0.
        return 0.0;
    }

    /**
     * Returns 1 whatever the input is, and is reachable only through callUnitConverterMethod.
     */
    private static double setToTrue()
    {
        return 1;
    }

    /**
     * @param value   the unconverted value
     * @param element a scale element containing conversion format attributes
     * @return a formatted conversion value
     */
    public static String formatNumber(double value, Element element)
    {
        // Both digit limits default to 1 when the attribute is absent, so a bare element gives the
        // pattern "0.#".
        int left = getMinLeftDigits(element);
        int right = getMaxRightDigits(element);
        // When this flag is set, the left and right limits read above are not used by the
        // formatter.
        boolean roundFlag = performHalfRound(element);
        return formatNumber(value, left, right, roundFlag);
    }

    /**
     * Conversion formatter, all in one.
     *
     * @param value     the pre-converted value
     * @param left      minimum left digits
     * @param right     maximum right digits
     * @param roundFlag true to half-round the value before formatting
     */
    public static String formatNumber(double value, int left, int right, boolean roundFlag)
    {
        // Despite its name, this variable holds a DecimalFormat pattern, not the formatted text.
        String formatted;
        if (!roundFlag)
        {
            // Without rounding, the pattern comes from the caller's limits: left 2 and right 3
            // give "00.###", so 3.14159 prints as "03.142".
            formatted = getConversionFormat(left, right);
        } else
        {
            // The value is first snapped to a multiple of 0.5, and the pattern is then chosen from
            // the snapped value, not the original.
            value = halfRound(value);
            // Example: 5.64 snaps to 5.5, which is not whole, so "0.#" prints "5.5"; 5.2 snaps to
            // 5.0, which is whole, so "0" prints "5".
            if (isWholeNumber(value))
                formatted = getConversionFormat(1, 0);
            else
                formatted = getConversionFormat(1, 1);
        }
        // The DecimalFormat is built without a locale, so the decimal separator follows the
        // default locale. DecimalFormat's default half-even rounding trims any extra fraction
        // digits.
        DecimalFormat df = new DecimalFormat(formatted);
        return df.format(value);
    }

    public static double convertFahrenheitToCelsius(double value)
    {
        // Removes the 32-degree offset before scaling by 5/9, so 212 becomes 180 × 0.5556, which
        // is about 100.
        return (value - 32) * 0.555555555556;
    }

    public static double convertFahrenheitToCelsiusDifferential(double value)
    {
        // Scales by 5/9 without the offset, because it converts a temperature difference: a rise
        // of 18°F becomes 10°C.
        return value * 0.555555555556;
    }

    public static double convertFahrenheitPerHourToCelsiusPerHour(double value)
    {
        // A per-hour rate is a difference over time, so it uses the differential form with no
        // offset.
        return convertFahrenheitToCelsiusDifferential(value);
    }

    public static double convertUnitFahrenheitPerHourToCelsiusPerHour()
    {
        // Returns a fixed number, not a converted value; callUnitConverterMethod passes it through
        // unchanged.
        return 91;
    }

    public static double convertUnitFahrenheitToCelsiusDifferential()
    {
        return 4096;
    }

    public static double convertCelsiusPerHourToFahrenheitPerHour(double value)
    {
        // A rate is converted like a difference, so 10°C/h becomes 18°F/h, with no 32 added.
        return convertCelsiusToFahrenheitDifferential(value);
    }

    public static double convertUnitFahrenheitToCelsius()
    {
        return 62;
    }

    public static double convertCelsiusToFahrenheit(double value)
    {
        // Inverse of convertFahrenheitToCelsius: 100 gives 180 + 32 = 212.
        return (value * 1.8) + 32;
    }

    public static double convertCelsiusToFahrenheitDifferential(double value)
    {
        return value * 1.8;
    }

    public static double convertBtuPerPoundToKiloJoulesPerKilogram(double value)
    {
        // Scales and then subtracts a fixed offset, so 0 does not map to 0: 10 gives 23.26 − 17.88
        // = 5.38.
        return value * 2.326 - 17.88;
    }

    public static double convertBtuPerPoundToKiloJoulesPerKilogramDifferential(double value)
    {
        return value * 2.326;
    }

    public static double convertKiloJoulesPerKilogramToBtuPerPound(double value)
    {
        // The added constant equals 17.88 / 2.326, which undoes the offset of the forward
        // conversion: 5.38 / 2.326 + 7.687 returns 10.
        return value / 2.326 + 7.687016337059329;
    }

    public static double convertKiloJoulesPerKilogramToBtuPerPoundDifferential(double value)
    {
        // Differential form with no offset, the inverse of multiplying by 2.326.
        return value / 2.326;
    }

    private static double convertUnitBtuPerPoundToKiloJoulesPerKilogram()
    {
        return 125;
    }

    public static double convertMBhToKW(double value)
    {
        // The forward factor and its reverse (3.413) are rounded separately, so a round trip gives
        // back the input only approximately.
        return value * 0.293;
    }

    public static double convertUnitMBhToKW()
    {
        return 48;
    }

    public static double convertKWToMBh(double value)
    {
        return value * 3.413;
    }

    public static double convertBtuhToKW(double value)
    {
        // Uses the same factor as convertBtuToKWh; a rate and an amount of energy scale alike.
        return value * 0.000293;
    }

    public static double convertUnitBtuhToKW()
    {
        return 48;
    }

    public static double convertKWToBtuh(double value)
    {
        return value * 3412;
    }

    public static double convertBtuToKWh(double value)
    {
        return value * 0.000293;
    }

    public static double convertUnitBtuToKWh()
    {
        return 19;
    }

    public static double convertKWhToBtu(double value)
    {
        return value * 3412;
    }

    public static double convertInchOfWaterToPascal(double value)
    {
        return value * 249.0889083;
    }

    public static double convertUnitInchOfWaterToPascal()
    {
        return 53;
    }

    public static double convertPascalToInchOfWater(double value)
    {
        return value * 0.0040146;
    }

    public static double convertInchOfWaterToKiloPascal(double value)
    {
        // Goes through pascals and divides by 1000: 1 inch gives about 0.249 kPa.
        return convertInchOfWaterToPascal(value) / 1000;
    }

    public static double convertUnitInchOfWaterToKiloPascal()
    {
        return 54;
    }

    public static double convertKiloPascalToInchOfWater(double value)
    {
        // Converts as if the input were pascals, then multiplies by 1000 because each kilopascal
        // is 1000 pascals.
        return convertPascalToInchOfWater(value) * 1000;
    }

    public static double convertPsiToKpa(double value)
    {
        return value * 6.8947;
    }

    public static double convertUnitPsiToKpa()
    {
        return 54;
    }

    public static double convertKpaToPsi(double value)
    {
        // Exact inverse of convertPsiToKpa, since both use the same 6.8947 divisor.
        return value / 6.8947;
    }

    public static double convertPsiToBar(double value)
    {
        // 1 kPa is 0.01 bar, so 1 psi gives 6.8947 kPa and then 0.068947 bar.
        return convertPsiToKpa(value) / 100;
    }

    public static double convertUnitPsiToBar()
    {
        return 55;
    }

    public static double convertBarToPsi(double value)
    {
        // Turns bar into kPa (×100) before applying the kPa-to-psi divisor, mirroring
        // convertPsiToBar.
        return convertKpaToPsi(value * 100d);
    }

    public static double thermistorFahrenheitToCelsius()
    {
        // Returns a fixed number regardless of input, like the convertUnit... methods.
        return 4;
    }

    public static double sensorDisplayResolutionOneToPointFive()
    {
        return 255;
    }

    public static double convertCfmToLitersPerSecond(double value)
    {
        // Multiplies here, and convertLitersPerSecondToCfm divides by the same factor, so the two
        // are exact inverses.
        return value * .47195;
    }

    public static double convertUnitCfmToLitersPerSecond()
    {
        return 87;
    }

    public static double convertCubicFeetPerHourToCubicMetersPerHour(double value)
    {
        // Divides by the cubic-feet-per-cubic-meter factor; the reverse method multiplies by the
        // same number.
        return value / 35.3146;
    }

    public static double convertCubicMetersPerHourToCubicFeetPerHour(double value)
    {
        return value * 35.3146;
    }

    public static double convertUnitCubicFeetPerHourToCubicMetersPerHour()
    {
        return 135;
    }

    public static double convertLitersPerSecondToCfm(double value)
    {
        return value / .47195;
    }

    public static double convertInchToCentimeter(double value)
    {
        // Dividing by inches per centimeter gives centimeters: 1 inch gives about 2.54.
        return value / 0.3937;
    }

    public static double convertUnitInchToCentimeter()
    {
        return 118;
    }

    public static double convertCentimeterToInch(double value)
    {
        return value * (0.3937);
    }

    public static double convertSquareInchToSquareCentimeter(double value)
    {
        // Dividing by square inches per square centimeter: 1 square inch gives about 6.45.
        return value / 0.155;
    }

    public static double convertUnitSquareInchToSquareCentimeter()
    {
        return 116;
    }

    public static double convertSquareCentimeterToSquareInch(double value)
    {
        return value * 0.155;
    }

    public static double convertGpmToLitersPerMinute(double value)
    {
        // Uses a 3.785 factor, while convertGallonsToLiters uses 3.785412; the rate and volume
        // conversions differ slightly in precision.
        return value * 3.785;
    }

    public static double convertUnitGpmToLitersPerMinute()
    {
        return 88;
    }

    public static double convertUnitGallonsPerHourToLitersPerHour()
    {
        return 136;
    }

    public static double convertCubicFeetToCubicMeters(double value)
    {
        return value * 0.028317;
    }

    public static double convertUnitCubicFeetToCubicMeters()
    {
        return 80;
    }

    public static double convertCubicMetersToCubicFeet(double value)
    {
        return value / 0.028317;
    }

    public static double convertGallonsToLiters(double value)
    {
        return value * 3.785412;
    }

    public static double convertUnitGallonsToLiters()
    {
        return 82;
    }

    public static double convertLitersToGallons(double value)
    {
        return value / 3.785412;
    }

    public static double convertLitersPerMinuteToGpm(double value)
    {
        // Exact inverse of convertGpmToLitersPerMinute, using the same 3.785 divisor.
        return value / 3.785;
    }

    public static double convertTonsRefrigerationToKw(double value)
    {
        return value * 3.517;
    }

    public static double convertUnitTonsRefrigerationToKw()
    {
        return 48;
    }

    public static double convertKwToTonsRefrigeration(double value)
    {
        // Exact inverse of convertTonsRefrigerationToKw, using the same 3.517 divisor.
        return value / 3.517;
    }

    public static double convertSquareFootToSquareMeter(double value)
    {
        return value * 0.092903;
    }

    public static double convertUnitSquareFootToSquareMeter()
    {
        // Returns 0.0, the same value callUnitConverterMethod gives for an unmatched conversion.
        return 0.0;
    }

    public static double divideBy10(double value)
    {
        // Plain scaling with no unit semantics; 125 becomes 12.5.
        return value / 10;
    }

    public static double divideBy100(double value)
    {
        return value / 100;
    }

    /**
     * Used by number converters to generate a conversion format using decimal places and maximum precision.
     *
     * @param min_left_digits The minimum number of digits displayed to the left of the decimal point
     * @param max_right_digits The maximum number of digits displayed to the right of the decimal point
     * @return a pattern usable by DecimalFormat
     */
    public static String getConversionFormat(int min_left_digits, int max_right_digits)
    {
        // Both limits at zero would otherwise produce an empty pattern, so a single forced digit
        // is used instead.
        if (min_left_digits == 0 && max_right_digits == 0)
            return "0";
        // Capacity covers the zeros, the dot and the hash marks. A negative count would skip its
        // loop below and add nothing.
        StringBuilder buf = new StringBuilder(min_left_digits + max_right_digits + 1);
        // Each "0" forces a digit, so 2 left digits render 5 as "05".
        for (int i = 0; i < min_left_digits; i++)
            buf.append("0");
        // Each "#" allows up to that many fraction digits but drops trailing zeros, so "0.##"
        // renders 2.50 as "2.5" and 2.0 as "2".
        if (max_right_digits > 0)
        {
            buf.append(".");
            for (int i = 0; i < max_right_digits; i++)
                buf.append("#");
        }
        return buf.toString();
    }

    /**
     * When processing unit conversions from an XML definition, pairs of custom scale formatting attributes are used in
     * the form "min_left_digits" and "max_right_digits".
     * @param element an element containing conversion format attributes
     * @return The maximum limit on the right side of a decimal point
     */
    private static int getMaxRightDigits(Element element)
    {
        // Missing attributes fall back to one right digit, which pairs with the left default to
        // give "0.#".
        Integer iValue = Dom4JUtility.attributeValueAsInteger(element, "max_right_digits");
        if (iValue == null)
            iValue = 1;
        return iValue;
    }

    /**
     * When processing unit conversions from an XML definition, pairs of custom scale formatting attributes are used in
     * the form "min_left_digits" and "max_right_digits". This companion to getMaxRightDigits completes the pair.
     * @param element an element containing conversion format attributes
     * @return The minimum number of digits to the left of a decimal point that must be displayed
     */
    private static int getMinLeftDigits(Element element)
    {
        Integer iValue = Dom4JUtility.attributeValueAsInteger(element, "min_left_digits");
        // When the helper returns null, one left digit is forced, so a value below 1 still shows a
        // leading zero.
        if (iValue == null)
            iValue = 1;
        return iValue;
    }

    /**
     * Rounds a number with respect to 0.3 and 0.7. For example, 5.0 to 5.29
     * will round down to 5.0, 5.3 to 5.7 will round to 5.5, and 5.7 to 5.99 will round up.
     * @param val a double to be rounded
     * @return the rounded answer.
     */
    public static double halfRound(double val)
    {
        // First reduces the value to one decimal with the "0.#" pattern and half-even rounding, so
        // all later tests work on tenths.
        DecimalFormat df = new DecimalFormat(getConversionFormat(1, 1), DecimalFormatSymbols.getInstance(Locale.ROOT));
        // The formatter uses root locale symbols, so the text always has the dot separator that
        // parseDouble expects.
        double dvalue = Double.parseDouble(df.format(val));
        // Remembers the sign so the snapping below can work on the magnitude alone and restore the
        // sign at the end.
        boolean isPositive = (dvalue >= 0);
        // Truncates the magnitude to its integer part: for 5.8 or −5.8 this gives 5.
        int p = (int)Math.abs(dvalue);
        // Isolates the tenths digit and re-rounds it to clear floating-point noise: 5.8 − 5 is
        // slightly below 0.8, and round(7.99…) gives 8, so r is 0.8.
        double r = Math.round((Math.abs(dvalue) - p) * 10) / 10.0;
        // Tenths of 0 to 2 snap down to the whole number: 5.2 becomes 5.0 and −5.2 becomes −5.0.
        if (r >= 0 && r < 0.3)
            return isPositive ? p : -p;
        // Tenths of 3 to 7, both included, snap to the half: 5.7 becomes 5.5 and −5.3 becomes
        // −5.5.
        if (r >= 0.3 && r <= 0.7)
            return isPositive ? p + .5 : -(p + .5);
        // Tenths of 8 or 9 move away from zero: ceil turns 5.8 into 6.0, and floor turns −5.8 into
        // −6.0.
        return isPositive ? Math.ceil(dvalue) : Math.floor(dvalue);
    }

    /**
     * Checks the rounding flag on the provided element. If this flag is true, any conversion processed must also
     * be half-rounded when displayed.
     *
     * @param element a scale element containing the half_round attribute
     * @return true if the conversion must be rounded
     */
    private static boolean performHalfRound(Element element)
    {
        // Read once per formatNumber call; the result decides whether the element's digit limits
        // are used at all.
        return Dom4JUtility.attributeValueAsBoolean(element, "half_round");
    }

    /**
     * Detects if the value is a whole number
     * @param value a double value to test
     * @return true if the value has no numbers beyond the decimal point
     */
    private static boolean isWholeNumber(double value)
    {
        // Truncates the magnitude to an int, so the test relies on the value fitting in int range.
        int intPart = (int)Math.abs(value);
        // Subtracts the truncated magnitude from the signed value; for a positive input such as
        // 5.0 this leaves exactly 0.
        double decPart = value - intPart;
        return decPart == 0;
    }

}
