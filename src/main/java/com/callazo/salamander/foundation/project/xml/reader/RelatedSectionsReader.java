/*
 * Adds one entry to a RelatedSections object for each section child of the given element, in
 * document order. Each entry copies the name, reference_name and section_number attributes and the
 * is_selected and is_editable flags. Sections whose version attribute equals "1995" are skipped,
 * using the same test as ProductsReader.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.RelatedSections;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class RelatedSectionsReader implements Command, PDDConstants {

    private final Element relatedSectionsElement;
    private final RelatedSections sectionsInstance;

    public RelatedSectionsReader(Element relatedSectionsElement, RelatedSections sectionsInstance) {
        this.relatedSectionsElement = relatedSectionsElement;
        this.sectionsInstance = sectionsInstance;
    }

    public void execute() throws Exception {
        List sectionElements = relatedSectionsElement.elements("section");

        Iterator sectionIterator = sectionElements.iterator();
        while (sectionIterator.hasNext()) {
            Element sectionElement = (Element) sectionIterator.next();
            String name = sectionElement.attributeValue("name");
            String referenceName = sectionElement.attributeValue("reference_name");
            String sectionNumber = sectionElement.attributeValue("section_number");
            boolean isSelected = Dom4JUtility.attributeValueAsBoolean(sectionElement, "is_selected");
            boolean isEditable = Dom4JUtility.attributeValueAsBoolean(sectionElement, "is_editable");

            // The attributes are already read, but the skip check discards the section before it
            // is added. A section with no version attribute is kept.
            if (shouldSkipOldSection(sectionElement))
                continue;

            sectionsInstance.addSection(name, referenceName, sectionNumber, isSelected, isEditable);
        }

    }

    public String getTitle() {
        return null;
    }

    public String getName() {
        return null;
    }

    public String getErrorMessage() {
        return null;
    }

    /**
     * The literal comes first in the equals call, so a null version returns false. Only an exact
     * "1995" value skips a section.
     */
    private boolean shouldSkipOldSection(Element sectionElement) {
        String version = sectionElement.attributeValue("version");
        if ("1995".equals(version)) {
            return true;
        }
        return false;
    }

}
