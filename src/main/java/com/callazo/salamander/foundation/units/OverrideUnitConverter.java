/*
 * Converts the stored values of user overrides between metric and imperial so they agree with a
 * sequence whose units have been rewritten. convert stores its four arguments in fields that every
 * helper reads, so those fields only mean anything during a convert call, then walks the same
 * quantity families and unit pairs as the HTML converter. For each pair, an override is converted
 * when its unit in the raw sequence is one of the pair, its span in the rendered sequence already
 * shows the target unit, and its metric flag differs from the requested system. The converted
 * value is reformatted and the flag updated, which stops any later pair from converting it again.
 */
package com.callazo.salamander.foundation.units;

import com.callazo.salamander.foundation.project.Overridable;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.List;

import org.dom4j.Element;

public class OverrideUnitConverter implements PDDConstants {

    /**
     * Raw list; each element is cast to Overridable, so anything else in it throws
     * ClassCastException.
     */
    private List overrides;
    /**
     * Rendered tree, searched by override name for the span showing the current unit and for the
     * matching input.
     */
    private Element sequence;
    /**
     * Tree from which each override's unit before conversion is read.
     */
    private Element rawSequence;
    private boolean makeMetric;

    public void convert(List overrides, Element sequence, Element rawSequence, boolean makeMetric){
        this.overrides = overrides;
        this.sequence = sequence;
        this.rawSequence = rawSequence;
        this.makeMetric = makeMetric;

        convertTemperature();
        convertPressure();
        convertFlow();
        convertEnthalpy();
        convertEnergy();
        convertPower();
        convertVolumn();
        convertOther();
    }

    private void convertTemperature(){
        if (makeMetric){
            // Example: raw span degrees-Fahrenheit, rendered span now degrees-Celsius, override
            // not metric: the value is converted to Celsius and marked metric.
            convertOverrides(UnitConversion.convertFahrenheitToCelsius, "degrees-Fahrenheit", "degrees-Celsius");
            convertOverrides(UnitConversion.convertFahrenheitToCelsiusDifferential, "degrees-Fahrenheit-differential", "degrees-Celsius-differential");
        }
        else{
            convertOverrides(UnitConversion.convertCelsiusToFahrenheit, "degrees-Celsius", "degrees-Fahrenheit");
            convertOverrides(UnitConversion.convertCelsiusToFahrenheitDifferential, "degrees-Celsius-differential", "degrees-Fahrenheit-differential");
        }
    }

    private void convertPressure(){
        if (makeMetric){
            convertOverrides(UnitConversion.convertInchOfWaterToPascal, "inches-of-water", "pascals");
            // An inches-of-water field rendered as pascals fails the span check here because
            // kilopascals is required, and the pascal pass above has already marked it metric.
            convertOverrides(UnitConversion.convertInchOfWaterToKiloPascal, "inches-of-water", "kilopascals");
            convertOverrides(UnitConversion.convertPsiToKpa, "pounds-force-per-square-inch", "kilopascals");
            convertOverrides(UnitConversion.convertPsiToBar, "pounds-force-per-square-inch", "bars");
        }
        else{
            convertOverrides(UnitConversion.convertPascalToInchOfWater, "pascals", "inches-of-water");
            convertOverrides(UnitConversion.convertKiloPascalToInchOfWater, "kilopascals", "inches-of-water");
            convertOverrides(UnitConversion.convertKpaToPsi, "kilopascals", "pounds-force-per-square-inch");
            convertOverrides(UnitConversion.convertBarToPsi, "bars", "pounds-force-per-square-inch");
        }
    }

    private void convertFlow(){
        if (makeMetric){
            convertOverrides(UnitConversion.convertCfmToLitersPerSecond, "cubic-feet-per-minute", "liters-per-second");
            convertOverrides(UnitConversion.convertGpmToLitersPerMinute, "us-gallons-per-minute", "liters-per-minute");
            convertOverrides(UnitConversion.convertGallonsPerHourToLitersPerHour, "us-gallons-per-hour", "liters-per-hour");
            convertOverrides(UnitConversion.convertCubicFeetPerHourToCubicMetersPerHour, "cubic-feet-per-hour", "cubic-meters-per-hour");
        }
        else{
            convertOverrides(UnitConversion.convertLitersPerSecondToCfm, "liters-per-second", "cubic-feet-per-minute");
            convertOverrides(UnitConversion.convertLitersPerMinuteToGpm, "liters-per-minute", "us-gallons-per-minute");
            convertOverrides(UnitConversion.convertLitersPerHourToGallonsPerHour, "liters-per-hour", "us-gallons-per-hour");
            convertOverrides(UnitConversion.convertCubicMetersPerHourToCubicFeetPerHour, "cubic-meters-per-hour", "cubic-feet-per-hour");
        }
    }

    private void convertEnthalpy(){
        if (makeMetric){
            convertOverrides(UnitConversion.convertBtuPerPoundToKiloJoulesPerKilogram, "btus-per-pound-dry-air", "kilojoules-per-kilogram-dry-air");
            convertOverrides(UnitConversion.convertBtuPerPoundToKiloJoulesPerKilogramDifferential, "btus-per-pound-dry-air", "kilojoules-per-kilogram-dry-air");
        }
        else{
            convertOverrides(UnitConversion.convertKiloJoulesPerKilogramToBtuPerPound, "kilojoules-per-kilogram-dry-air", "btus-per-pound-dry-air");
            convertOverrides(UnitConversion.convertKiloJoulesPerKilogramToBtuPerPoundDifferential, "kilojoules-per-kilogram-dry-air", "btus-per-pound-dry-air");
        }
    }

    private void convertEnergy(){
        if (makeMetric){
            convertOverrides(UnitConversion.convertBtuToKWh, "btus", "kilowatt-hours");
        }
        else{
            convertOverrides(UnitConversion.convertKWhToBtu, "kilowatt-hours", "btus");
        }
    }

    private void convertPower(){
        if (makeMetric){
            convertOverrides(UnitConversion.convertTonsRefrigerationToKw, "tons-refrigeration", "kilowatts");
            convertOverrides(UnitConversion.convertMBhToKW, "megabtus-per-hour", "kilowatts");
            convertOverrides(UnitConversion.convertBtuhToKW, "btus-per-hour", "kilowatts");
        }
        else{
            convertOverrides(UnitConversion.convertKwToTonsRefrigeration, "kilowatts", "tons-refrigeration");
            convertOverrides(UnitConversion.convertKWToMBh, "kilowatts", "megabtus-per-hour");
            convertOverrides(UnitConversion.convertKWToBtuh, "kilowatts", "btus-per-hour");
        }
    }

    private void convertVolumn(){
        if (makeMetric){
            convertOverrides(UnitConversion.convertCubicFeetToCubicMeters, "cubic-feet", "cubic-meters");
            convertOverrides(UnitConversion.convertGallonsToLiters, "us-gallons", "liters");
        }
        else{
            convertOverrides(UnitConversion.convertCubicMetersToCubicFeet, "cubic-meters", "cubic-feet");
            convertOverrides(UnitConversion.convertLitersToGallons, "liters", "us-gallons");
        }
    }

    private void convertOther(){
        if (makeMetric){
            convertOverrides(UnitConversion.convertFahrenheitPerHourToCelsiusPerHour, "degrees-Fahrenheit-per-hour", "degrees-Celsius-per-hour");
            convertOverrides(UnitConversion.convertInchToCentimeter, "inch", "centimeter");
            convertOverrides(UnitConversion.convertSquareInchToSquareCentimeter, "square-inch", "square-centimeter");
        }
        else{
            convertOverrides(UnitConversion.convertCelsiusPerHourToFahrenheitPerHour, "degrees-Celsius-per-hour", "degrees-Fahrenheit-per-hour");
            convertOverrides(UnitConversion.convertCentimeterToInch, "centimeter", "inch");
            convertOverrides(UnitConversion.convertSquareInchToSquareCentimeter, "square-centimeter", "square-inch");
        }
    }

    private void convertOverrides( UnitConversion conversionMethod, String from, String to ){

        if (overrides != null){
            for (Object aOverride : overrides) {
                Overridable curOverride = (Overridable) aOverride;

                // get the original unit -- the from value is sufficient - the to is to make sure that we don't
                // get a matching unit from another category (e.g. rpm and ft/sec) so
                // first check that the original unit matches one of the from or to strings

                String originalUnit = getOriginalUnit(curOverride.getName());
                // Accepting the target unit too means a field whose raw unit is already in the
                // target system still has an override entered in the other system converted. An
                // override with no span in the raw sequence gets an empty unit and matches
                // neither.
                if (from.equalsIgnoreCase(originalUnit) || to.equalsIgnoreCase(originalUnit)){

                    // The span must already show the target unit, so overrides are only converted
                    // once the rendered sequence has been rewritten.
                    Element span = getSpanElement(curOverride.getName(), to);
                    if (span != null){
                        boolean isCurrentlyMetric = curOverride.isMetric();
                        // only process this if the currently overriden unit is different than the requested unit system
                        if (makeMetric != isCurrentlyMetric){
                            String valueString = curOverride.getValue();

                            // A non-numeric stored value throws and stops the remaining overrides,
                            // leaving earlier ones already changed.
                            double value = Double.parseDouble(valueString);
                            double convertedValue = UnitConverter.callUnitConverterMethod(conversionMethod, value);
                            Element inputNode = getInputForOverride(curOverride.getName());
                            String convertedValueString = UnitConverter.formatNumber(convertedValue, inputNode);

                            curOverride.setValue(convertedValueString);
                            // Updating the flag together with the value keeps the two consistent
                            // for later pairs and later convert calls.
                            curOverride.setMetric(makeMetric);
                        }
                    }
                }
            }
        }
    }

    private Element getInputForOverride(String name){
        Element retVal = null;
        // Inputs are looked up by name, while spans are looked up by inputid, both using the
        // override's name.
        String gql = "descendant::input[@name='"+name+"']";
        retVal = (Element) sequence.selectSingleNode(gql);
        return retVal;
    }

    private Element getSpanElement(String inputId, String originalUnit){
        Element retVal = null;
        String gql = "descendant::span[@inputid='"+inputId+"']";
        Element span = (Element) sequence.selectSingleNode(gql);
        if (span != null){
            String spanUnit = span.attributeValue("unit");
            // Case is ignored; the second argument is the target unit passed from
            // convertOverrides, and any other unit returns null.
            if (spanUnit.equalsIgnoreCase(originalUnit)){
                retVal = span;
            }
        }
        return retVal;
    }

    /**
     * Get the unit of the given inputId as found in the raw sequence.
     */
    private String getOriginalUnit(String inputId){
        // Empty by default so the caller can compare without a null check; no matching span means
        // no pair will match.
        String retVal = "";
        String xpath = "descendant::span[@inputid='"+inputId+"']";
        Element span = (Element) rawSequence.selectSingleNode(xpath);
        if (span != null){
            retVal = span.attributeValue("unit");
        }
        return retVal;
    }
}
