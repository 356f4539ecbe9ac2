/*
 * Lists the exported attributes from the cross database as sal_attribute name/value children of
 * one sal_attributes root, in the order the mapper returns them.
 */
package com.callazo.salamander.foundation.datastore.export;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.datastore.definitions.SalAttributeDef;
import com.callazo.salamander.foundation.datastore.xdatabase.objectmapping.SALAttributeMapper;

import java.util.List;

import org.dom4j.Element;

public class SalAttributeExporter {
    public Element export(ExportSettings exportSettings){

        Element salAttributeRoot = Dom4JUtility.createDocument("sal_attributes");

        List<SalAttributeDef> attributeList = SALAttributeMapper.findAllExported(exportSettings.getSalCrossDatabase());
        // A null or empty result still yields the root, so callers always get an element, never
        // null.
        if (attributeList != null && attributeList.size() > 0) {
            for (SalAttributeDef salAttributeDef : attributeList) {
                addSalAttributeToXML(salAttributeDef.getName(), salAttributeDef.getValue(), salAttributeRoot);
            }
        }

        return salAttributeRoot;
    }

    /**
     * Static so other code can append a name/value pair to any root without an exporter instance.
     */
    public static void addSalAttributeToXML(String name, String value, Element salAttributeRoot) {
        Element salAttributeElement = salAttributeRoot.addElement("sal_attribute");
        salAttributeElement.addAttribute("name", name);
        salAttributeElement.addAttribute("value", value);
    }
}
