/*
 * Turns the "units" template, loaded through TemplateFactory for the given database, into
 * Javascript source that builds a measurement array. Each child of the root element becomes one
 * measurement, and each child of a measurement becomes one of its units, both indexed from 0 in
 * document order. Measurement and unit names come from the element names. Each unit's abbreviation
 * comes from its abbreviation child whose type attribute matches the requested display type.
 */
package com.callazo.salamander.foundation.units;

import com.callazo.green.common.Dom4jHelper;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.factory.TemplateFactory;
import com.callazo.salamander.foundation.datastore.xdatabase.tables.SALCrossDatabase;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class UnitsScriptGenerator {
    /**
     * @param displayType selects which abbreviation of each unit is used
     *
     * @return the unit definitions as a Javascript array, for example:
     * var measurement = new Array(0);
     * measurement[0] = new Object();
     * measurement[0].referenceName = 'weight';
     * measurement[0].displayName = 'weight';
     * measurement[0].unit = new Array(1);
     * measurement[0].unit[0] = new Object();
     * measurement[0].unit[0].referenceName = 'kilograms';
     * measurement[0].unit[0].abbreviation = 'Kg';
     * measurement[0].unit[1] = new Object();
     * measurement[0].unit[1].referenceName = 'grams';
     * measurement[0].unit[1].abbreviation = 'g';
     */
    public static String getUnitsJsArray(Units.DisplayType displayType, SALCrossDatabase dbase) {
        // loadUnits prints any load failure and hands back null rather than throwing.
        Element root = loadUnits(dbase);
        List<Element> measurements = Dom4jHelper.selectElementNodes(root, "/units/*");

        int m = 0;
        // The length given is one less than the count, so three measurements emit new Array(2);
        // the indexed assignments that follow still grow the Javascript array to three entries.
        StringBuilder b = new StringBuilder("var measurement = new Array(" + String.valueOf(measurements.size()-1) + ");");
        for (Element measurement : measurements) {
            b.append("measurement[" + m + "] = new Object();");
            b.append("measurement[" + m + "].referenceName = '" + measurement.getName()+"';");
            b.append("measurement[" + m + "].displayName = '" + measurement.getName()+"';");
            int u = 0;
            List<Element> units = measurement.elements();
            b.append("measurement[" + m + "].unit = new Array(" + String.valueOf(units.size()-1)+");");
            for (Element unit : units) {
                // displayType's string form is spliced into the XPath predicate, so it must equal
                // the type attribute text exactly.
                Element abbreviationElement = (Element) unit.selectSingleNode("./abbreviation[@type='" + displayType + "']");
                String abbreviation = Dom4JUtility.getChildrenAsString(abbreviationElement);
                // A null result would otherwise be concatenated as the text null, so it is emitted
                // as '' instead.
                if (abbreviation == null) {
                    abbreviation = "";
                }
                b.append("measurement[" + m + "].unit[" + u + "] = new Object();");
                b.append("measurement[" + m + "].unit[" + u + "].referenceName = '" + unit.getName() + "';");
                b.append("measurement[" + m + "].unit[" + u + "].abbreviation = '" + abbreviation + "';");
                u++;
            }
            m++;
        }
        return b.toString();
    }

    private static Element loadUnits(SALCrossDatabase dbase)
    {
        try
        {
            Document unitsDoc = TemplateFactory.loadTemplateAsDocument("units", dbase); // load file
            Element unitsRoot = unitsDoc.getRootElement();
            return unitsRoot;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }
}
