/*
 * Builds a SelectionMappingManager from a selection mappings document. Each direct child of the
 * root becomes one SelectionMapping: the child's reference_name together with a SalReference for
 * each of its own children. Mappings that share a reference name are collected in one list in
 * document order, and the finished map is handed to the manager.
 */
package com.callazo.salamander.foundation.datastore.factory.xml;

import com.callazo.salamander.foundation.project.SalReference;
import com.callazo.salamander.foundation.project.SelectionMapping;
import com.callazo.salamander.foundation.project.SelectionMappingManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class XmlSelectionMappingFactory {
    /**
     * Generates a SelectionMappingManager based on the provided root element.
     *
     * @param   mappingsRoot    The root element of the selection mappings document.
     * @return  SelectionMappingManager instance holding the selection mappings grouped by reference name.
     */
    public static SelectionMappingManager createSelectionMappingManager(Element mappingsRoot) {
        // Keyed by reference_name. A child without that attribute yields a null key, which HashMap
        // accepts, so all unnamed children end up in one group.
        HashMap<String, List<SelectionMapping>> selectionMappings = new HashMap<String, List<SelectionMapping>>();
        List<Element> referenceElements = mappingsRoot.elements();
        List<SalReference> salReferences;
        String referenceName;
        List<SelectionMapping> foundMappings;

        for(Element referenceElement: referenceElements) {
            salReferences = createSalReferences(referenceElement);
            referenceName = referenceElement.attributeValue("reference_name");

            foundMappings = selectionMappings.get(referenceName);

            // The first occurrence of a name creates its list, and later ones append to it. For
            // example, two children both named A give a single entry for A holding two mappings.
            if(foundMappings == null) {
                List<SelectionMapping> mappingList = new ArrayList<SelectionMapping>();

                mappingList.add(new SelectionMapping(referenceName, salReferences));

                selectionMappings.put(referenceName, mappingList);
            }else{
                foundMappings.add(new SelectionMapping(referenceName, salReferences));
            }
        }

        return new SelectionMappingManager(selectionMappings);
    }

    /**
     * Reads every direct child, whatever its tag name. Boolean.parseBoolean returns true only for
     * "true" in any letter case, so "TRUE" gives true while "yes" or a missing attribute gives
     * false.
     */
    private static List<SalReference> createSalReferences(Element referenceElement) {
        List<SalReference> salReferences = new ArrayList<SalReference>();
        List<Element> optionElements = referenceElement.elements();
        String referenceName;
        boolean isSelected;

        for(Element optionElement: optionElements) {
            referenceName = optionElement.attributeValue("reference_name");
            isSelected = Boolean.parseBoolean(optionElement.attributeValue("is_selected"));

            salReferences.add(new SalReference(referenceName, isSelected));
        }

        return salReferences;
    }
}
