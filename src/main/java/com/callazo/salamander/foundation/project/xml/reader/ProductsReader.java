/*
 * Fills a Products object from one products XML element. execute copies the element's
 * reference_name and name attributes onto it. It then walks each section child in document order,
 * skips any section whose version attribute is "1995", and adds each remaining section together
 * with its product children. The caller supplies the Element and the Products, which stay fixed
 * from construction. Only execute does work; the three Command text getters return null.
 */
package com.callazo.salamander.foundation.project.xml.reader;

import com.callazo.salamander.common.Command;
import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Section;
import com.callazo.salamander.foundation.types.PDDConstants;

import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

public class ProductsReader implements Command, PDDConstants {

    private final Element productsElement;
    private final Products productsInstance;

    public ProductsReader(Element productsElement, Products productsInstance) {
        this.productsElement = productsElement;
        this.productsInstance = productsInstance;
    }

    @Override
    public void execute() throws Exception {
        // dom4j attributeValue returns null for an absent attribute, so a products element without
        // these attributes passes null to both setters.
        productsInstance.setReferenceName(productsElement.attributeValue("reference_name"));
        productsInstance.setDisplayName(productsElement.attributeValue("name"));

        addSections();
    }

    private void addSections() throws Exception {
        List sectionElements = productsElement.elements("section");

        Iterator sectionIterator = sectionElements.iterator();
        while (sectionIterator.hasNext()) {
            Element sectionElement = (Element) sectionIterator.next();
            String name = sectionElement.attributeValue("name");
            String sectionNumber = sectionElement.attributeValue("section_number");

            // The name and number were read above, but a section whose version attribute is
            // exactly "1995" is dropped along with all its products. A missing version attribute
            // gives null, which does not match, so that section is kept.
            if (shouldSkipOldSection(sectionElement))
                continue;

            // Sections are added with both flags fixed to true. The returned Section is the one
            // that the product children below attach to.
            Section section = productsInstance.addProductSection(name, sectionNumber, true, true);

            // Add children
            List sectionChildElements = sectionElement.elements("product");
            Iterator sectionChildIterator = sectionChildElements.iterator();
            while (sectionChildIterator.hasNext()) {
                Element sectionChildElement = (Element) sectionChildIterator.next();
                String productName = sectionChildElement.attributeValue("name");
                String referenceName = sectionChildElement.attributeValue("reference_name");
                // getText returns the element's text content, which becomes the product's text
                // whatever the has_text flag read below says.
                String text = sectionChildElement.getText();

                // Each flag is converted by Dom4JUtility, and the three are read independently
                // from the product element's own attributes.
                boolean isSelected = Dom4JUtility.attributeValueAsBoolean(sectionChildElement, "is_selected");
                boolean isEditable = Dom4JUtility.attributeValueAsBoolean(sectionChildElement, "is_editable");
                boolean hasText = Dom4JUtility.attributeValueAsBoolean(sectionChildElement, "has_text");

                section.addSectionChild(productName, referenceName, text, isSelected, isEditable, hasText);
            }
        }
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    /**
     * The literal comes first in the equals call, so a null version returns false rather than
     * throwing. Any other value, such as "2004", keeps the section.
     */
    private boolean shouldSkipOldSection(Element sectionElement) {
        String version = sectionElement.attributeValue("version");
        if ("1995".equals(version)) {
            return true;
        }
        return false;
    }

}
