/*
 * Turns a list of logic-unit definitions into one logic_unit element with a unit child per
 * non-null entry, in list order, each carrying expression and conversion_method attributes.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.DataStoreConstants;
import com.callazo.salamander.foundation.datastore.definitions.LogicUnitDef;

import java.util.List;

import org.dom4j.Element;

public class LogicUnitExporter implements DataStoreConstants {
    public Element export(List<LogicUnitDef> logicUnitList, ExportSettings exportSettings) {

        Element logicUnitRoot = Dom4JUtility.createDocument("logic_unit");

        // Null entries are skipped, and an empty list yields a bare logic_unit root rather than
        // null.
        for (LogicUnitDef logicUnitDef : logicUnitList) {
            if (logicUnitDef != null) {
                Element unitRoot = logicUnitRoot.addElement("unit");

                unitRoot.addAttribute("expression", logicUnitDef.getExpression());
                unitRoot.addAttribute("conversion_method", logicUnitDef.getConversionMethod());
            }
        }
        return logicUnitRoot;
    }
}
