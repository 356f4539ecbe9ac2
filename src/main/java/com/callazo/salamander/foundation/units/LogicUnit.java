/*
 * Holds one conversion rule read from configuration: an expression string, the UnitConversion to
 * apply, how many digits to keep left and right of the decimal point, and a rounding flag.
 * loadLogicUnits builds these rules from the unit children of an element, keeping document order,
 * and the getters expose them unchanged.
 */
package com.callazo.salamander.foundation.units;

import com.callazo.salamander.foundation.datastore.DataStoreConstants;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.dom4j.Element;

public class LogicUnit implements DataStoreConstants {

    private String gqlExpression;
    private UnitConversion conversionMethod;
    /**
     * These defaults (1, 2, true) only reach objects built with the two-argument constructor;
     * loadLogicUnits defaults half_round to false, so a loaded rule without that attribute rounds
     * differently from one built in code.
     */
    private int digitsLeft = 1;
    private int digitsRight = 2;
    private boolean halfRound = true;

    public LogicUnit(String gqlExpression, UnitConversion conversionMethod){
        this.gqlExpression = gqlExpression;
        this.conversionMethod = conversionMethod;
    }
    public LogicUnit(String gqlExpression, UnitConversion conversionMethod,
                     int digitsLeft, int digitsRight, boolean halfRound){
        this.gqlExpression = gqlExpression;
        this.conversionMethod = conversionMethod;
        this.digitsLeft = digitsLeft;
        this.digitsRight = digitsRight;
        this.halfRound = halfRound;
    }

    public String getGqlExpression() {
        return gqlExpression;
    }

    public UnitConversion getConversionMethod() {
        return conversionMethod;
    }

    public int getDigitsLeft() {
        return digitsLeft;
    }

    public boolean isHalfRound() {
        return halfRound;
    }

    public int getDigitsRight() {
        return digitsRight;
    }

    public static List<LogicUnit> loadLogicUnits(Element logicUnitElement){
        List<LogicUnit> units = new Vector<LogicUnit>();
        // A null element yields an empty list, not null, so callers can always iterate the result.
        if (logicUnitElement != null){
            // run through the units
            Iterator iterator = logicUnitElement.elementIterator("unit");
            while(iterator.hasNext()){
                Element unitElement = (Element) iterator.next();
                String expression =  unitElement.attributeValue("expression");
                UnitConversion conversion = UnitConversion.valueOf(unitElement.attributeValue("conversion_method"));
                // Absent attributes fall back to 1 and 2; a present but non-numeric value throws
                // NumberFormatException and stops loading.
                int digitsLeft =  Integer.parseInt(unitElement.attributeValue("digits_left", "1"));
                int digitsRight = Integer.parseInt(unitElement.attributeValue("digits_right", "2"));
                // parseBoolean gives true only for "true" in any case; any other text, such as
                // "yes", gives false.
                boolean halfRound = Boolean.parseBoolean(unitElement.attributeValue("half_round", "false"));
                LogicUnit logicUnit = new LogicUnit(expression, conversion, digitsLeft, digitsRight, halfRound);
                // Appended in the order the unit elements appear.
                units.add(logicUnit);
            }
        }
        return units;
    }
}
