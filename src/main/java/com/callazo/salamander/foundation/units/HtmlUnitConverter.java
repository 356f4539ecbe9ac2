/*
 * Rewrites the unit markers in an HTML fragment held as a dom4j tree so that it shows either
 * metric or imperial units. convert runs each quantity family in turn, and each family calls
 * convertAllUnits once per source and target unit pair. That method retags every span carrying the
 * source unit, replaces its text with the abbreviation Units gives for the chosen display type,
 * and, only for the sequence display type, converts the number in the input the span points to.
 * Spans are retagged as they are visited, so the order of pairs decides which target a source unit
 * shared by two pairs ends up in.
 */
package com.callazo.salamander.foundation.units;

import com.callazo.salamander.foundation.connection.SalConnection;

import java.util.List;

import org.dom4j.Element;

public class HtmlUnitConverter  {

    /**
     * Built from the connection in the constructor and used only to append unit abbreviations.
     */
    private Units units;
    /**
     * Fixed for the lifetime of the converter; it selects the abbreviation style and whether input
     * values are converted as well as labels.
     */
    private Units.DisplayType displayType;
    public HtmlUnitConverter(SalConnection connection, Units.DisplayType dispType){
        units=new Units(connection);
        displayType=dispType;

    }

    /**
     * true converts imperial-tagged spans to metric, false the reverse. Spans already in the
     * target system match no source unit and are left alone, so calling twice with the same flag
     * does not convert values twice.
     */
    public void convert(Element source, boolean makeMetric) {
        convertTemperature(source,makeMetric);
        convertPressure(source,makeMetric);
        convertFlow( source, makeMetric);
        convertEnthalpy(source,makeMetric);
        convertEnergy( source, makeMetric);
        convertPower( source,makeMetric);
        convertVolume( source,makeMetric);
        convertOther( source,makeMetric);
    }

    private void convertTemperature( Element source, boolean makeCelsius )
    {
        if (makeCelsius)
        {
            // Example: a span with unit="degrees-Fahrenheit" becomes unit="degrees-Celsius" with a
            // new abbreviation; spans already tagged Celsius are not selected.
            convertAllUnits(UnitConversion.convertFahrenheitToCelsius,  "degrees-Fahrenheit",  "degrees-Celsius", source);
            // Differentials carry their own unit names, so they are matched and converted by their
            // own conversion rather than by the plain temperature one.
            convertAllUnits(UnitConversion.convertFahrenheitToCelsiusDifferential, "degrees-Fahrenheit-differential", "degrees-Celsius-differential", source);
        }
        else
        {
            convertAllUnits(UnitConversion.convertCelsiusToFahrenheit,  "degrees-Celsius",  "degrees-Fahrenheit", source);
            convertAllUnits(UnitConversion.convertCelsiusToFahrenheitDifferential, "degrees-Celsius-differential", "degrees-Fahrenheit-differential", source);
        }
    }


    private void convertPressure( Element source, boolean makeMetric )
    {
        if (makeMetric)
        {
            // This pass retags every inches-of-water span to pascals, so by the time the
            // kilopascal pass below runs no inches-of-water span is left for it to match.
            convertAllUnits ( UnitConversion.convertInchOfWaterToPascal,   "inches-of-water",  "pascals", source);
            convertAllUnits ( UnitConversion.convertInchOfWaterToKiloPascal,   "inches-of-water",  "kilopascals", source);
            // Likewise every psi span becomes kilopascals here, before the bar pass runs.
            convertAllUnits ( UnitConversion.convertPsiToKpa,   "pounds-force-per-square-inch",  "kilopascals", source);
            convertAllUnits ( UnitConversion.convertPsiToBar,   "pounds-force-per-square-inch",  "bars", source);
        }
        else
        {
            convertAllUnits ( UnitConversion.convertPascalToInchOfWater,   "pascals",  "inches-of-water", source);
            convertAllUnits ( UnitConversion.convertKiloPascalToInchOfWater,   "kilopascals",  "inches-of-water", source);
            convertAllUnits ( UnitConversion.convertKpaToPsi,   "kilopascals",  "pounds-force-per-square-inch", source);
            convertAllUnits ( UnitConversion.convertBarToPsi,   "bars",  "pounds-force-per-square-inch", source);
        }
    }

    private void convertFlow( Element source, boolean makeMetric )
    {
        if (makeMetric)
        {
            convertAllUnits ( UnitConversion.convertCfmToLitersPerSecond,   "cubic-feet-per-minute",  "liters-per-second", source);
            convertAllUnits ( UnitConversion.convertGpmToLitersPerMinute,   "us-gallons-per-minute",  "liters-per-minute", source);
            convertAllUnits ( UnitConversion.convertGallonsPerHourToLitersPerHour,   "us-gallons-per-hour",  "liters-per-hour", source);
            convertAllUnits ( UnitConversion.convertCubicFeetPerHourToCubicMetersPerHour,   "cubic-feet-per-hour",  "cubic-meters-per-hour", source);
        }
        else
        {
            convertAllUnits ( UnitConversion.convertLitersPerSecondToCfm,   "liters-per-second",  "cubic-feet-per-minute", source);
            convertAllUnits ( UnitConversion.convertLitersPerMinuteToGpm,   "liters-per-minute",  "us-gallons-per-minute", source);
            convertAllUnits ( UnitConversion.convertLitersPerHourToGallonsPerHour,   "liters-per-hour",  "us-gallons-per-hour", source);
            convertAllUnits ( UnitConversion.convertCubicMetersPerHourToCubicFeetPerHour,   "cubic-meters-per-hour",  "cubic-feet-per-hour", source);
        }
    }

    private void convertEnthalpy( Element source, boolean makeMetric ){

        if (makeMetric){
            convertAllUnits ( UnitConversion.convertBtuPerPoundToKiloJoulesPerKilogram,   "btus-per-pound-dry-air",  "kilojoules-per-kilogram-dry-air", source);
            convertAllUnits ( UnitConversion.convertBtuPerPoundToKiloJoulesPerKilogramDifferential,   "btus-per-pound-dry-air",  "kilojoules-per-kilogram-dry-air", source);
        }
        else
        {
            convertAllUnits ( UnitConversion.convertKiloJoulesPerKilogramToBtuPerPound,   "kilojoules-per-kilogram-dry-air",  "btus-per-pound-dry-air", source);
            convertAllUnits ( UnitConversion.convertKiloJoulesPerKilogramToBtuPerPoundDifferential,   "kilojoules-per-kilogram-dry-air",  "btus-per-pound-dry-air", source);
        }
    }


    private void convertEnergy( Element source, boolean makeMetric )
    {
        if (makeMetric)
        {
            convertAllUnits ( UnitConversion.convertBtuToKWh,   "btus",  "kilowatt-hours", source);
        }
        else
        {
            convertAllUnits ( UnitConversion.convertKWhToBtu,   "kilowatt-hours",  "btus", source);
        }
    }

    private void convertPower( Element source, boolean makeMetric )
    {
        if (makeMetric)
        {
            convertAllUnits ( UnitConversion.convertTonsRefrigerationToKw,   "tons-refrigeration",  "kilowatts", source);
            convertAllUnits ( UnitConversion.convertMBhToKW,   "megabtus-per-hour",  "kilowatts", source);
            convertAllUnits ( UnitConversion.convertBtuhToKW,   "btus-per-hour",  "kilowatts", source);
        }
        else
        {
            convertAllUnits ( UnitConversion.convertKwToTonsRefrigeration,   "kilowatts",  "tons-refrigeration", source);
            convertAllUnits ( UnitConversion.convertKWToMBh,   "kilowatts",  "megabtus-per-hour", source);
            convertAllUnits ( UnitConversion.convertKWToBtuh,   "kilowatts",  "btus-per-hour", source);
        }
    }

    private void convertVolume( Element source, boolean makeMetric )
    {
        if (makeMetric)
        {
            convertAllUnits ( UnitConversion.convertCubicFeetToCubicMeters,   "cubic-feet",  "cubic-meters", source);
            convertAllUnits ( UnitConversion.convertGallonsToLiters,   "us-gallons",  "liters", source);
        }
        else
        {
            convertAllUnits ( UnitConversion.convertCubicMetersToCubicFeet,   "cubic-meters",  "cubic-feet", source);
            convertAllUnits ( UnitConversion.convertLitersToGallons,   "liters",  "us-gallons", source);
        }
    }

    private void convertOther( Element source, boolean makeMetric )
    {
        if (makeMetric)
        {
            convertAllUnits ( UnitConversion.convertFahrenheitPerHourToCelsiusPerHour,   "degrees-Fahrenheit-per-hour",  "degrees-Celsius-per-hour", source);
            convertAllUnits ( UnitConversion.convertInchToCentimeter,   "inch",  "centimeter", source);
            convertAllUnits ( UnitConversion.convertSquareInchToSquareCentimeter,   "square-inch",  "square-centimeter", source);
        }
        else
        {
            convertAllUnits ( UnitConversion.convertCelsiusPerHourToFahrenheitPerHour,   "degrees-Celsius-per-hour",  "degrees-Fahrenheit-per-hour", source);
            convertAllUnits ( UnitConversion.convertCentimeterToInch,   "centimeter",  "inch", source);
            convertAllUnits ( UnitConversion.convertSquareInchToSquareCentimeter,   "square-centimeter", "square-inch", source);
        }
    }

    @SuppressWarnings("unchecked")
    private void convertAllUnits(UnitConversion conversionMethod, String from, String to, Element source){

        // The unit name is placed inside double quotes in the XPath; the unit names passed in by
        // this class contain no quote characters.
        String gql="descendant::span[@unit=\""+from+"\"]";
        // selectNodes returns a raw list; the cast below holds because the expression selects only
        // span elements.
        List spanList = source.selectNodes(gql);
        for (Object aSpanList : spanList) {
            Element span = (Element) aSpanList;
            // change the unit
            span.addAttribute("unit", to);

            // Change the unit abbreviation by removing the current content and appending a new one.
            span.clearContent();
            Units.DisplayType type = displayType;
            units.appendAbbreviation(span,to,type);

            // make complimentary change to the input
            String referenceId = span.attributeValue("inputid");
            // The input is found by an id equal to the span's inputid; a span without inputid
            // makes the expression look for id='null', since string concatenation turns null into
            // that text.
            gql = "descendant::input[@id='" + referenceId + "']";

            Element inputNode = (Element) source.selectSingleNode(gql);
            // For other display types only the label changes and the input value stays as it was.
            if (inputNode != null && displayType == Units.DisplayType.sequence) {
                // only do this for sequence
                String valueString = inputNode.attributeValue("value");
                // A missing, empty or non-numeric value makes parsing throw, which stops the whole
                // conversion with earlier spans already changed.
                double value = Double.parseDouble(valueString);
                double convertedValue = UnitConverter.callUnitConverterMethod(conversionMethod, value);

                String convertedValueString = UnitConverter.formatNumber(convertedValue, inputNode);

                inputNode.addAttribute("value", convertedValueString);
            }
        }
    }

}
