/*
 * Puts a nested list of the selected product sections and their products where the placeholder
 * sits, or a single "None" row when no section is selected. Each section with selected children
 * gets a heading row and, below it, a sub-list of its selected products.
 */
package com.callazo.salamander.renderer.spec.odt.writer;

import com.callazo.salamander.foundation.project.Product;
import com.callazo.salamander.foundation.project.Products;
import com.callazo.salamander.foundation.project.Section;
import com.java.ctrlspecbuilder.odt.document.Document;
import com.java.ctrlspecbuilder.odt.document.Templates;
import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import com.java.ctrlspecbuilder.odt.document.fragment.list.List;
import com.java.ctrlspecbuilder.odt.document.fragment.list.ListTemplate;

public class ProductsWriter {

    public void write(Document document, Products products, Placeholder placeholder){
        final Templates templates = document.getTemplates();
        List productsList;

        // Both branches end in a replacement, so an empty selection still yields visible text.
        if (products.areAnySectionsSelected()) {
            productsList = buildSectionsList(templates, products);
        } else {
            productsList = buildEmptyList(templates);
        }

        placeholder.replace(productsList);
    }

    private List buildSectionsList(final Templates templates, Products products) {
        ListTemplate sectionTemplate = (ListTemplate) templates.getTemplate("Unformatted List");
        ListTemplate productListTemplate = (ListTemplate) templates.getTemplate("Unformatted List");
        List sectionList = new List(sectionTemplate, true);

        java.util.List<Section> sections = products.getProductSections();
        for (Section section : sections) {
            if (section.hasSelectedChildren()) {
                // For section number 230900 and the name Controls, the row reads "Section 230900 -
                // Controls".
                String sectionAsString = "Section " + section.getSectionNumber() + " - " + section.getDisplayName();
                sectionList.addRow(sectionAsString);
                java.util.List<Product> sectionChildren = section.getSectionChildren();
                // The sub-list is attached before it is filled, and it is added whenever the
                // section has children, even when only some of them are selected.
                if (!sectionChildren.isEmpty()) {
                    List productList = new List(productListTemplate, true);
                    sectionList.addFragment(productList);
                    for (Product product : sectionChildren) {
                        if (product.isSelected()) {
                            // The text is appended after a colon only when the product has text:
                            // the name Valve with the text brass gives "Valve: brass", and without
                            // text just "Valve".
                            String productAsString = product.getDisplayName() + (product.hasText() ? (": " + product.getText()) : "");
                            productList.addRow(productAsString);
                        }
                    }
                }
            }
        }

        return sectionList;
    }

    private List buildEmptyList(final Templates templates) {
        ListTemplate bulletedListTemplate = (ListTemplate) templates.getTemplate("Unformatted List");
        List bulletedList = new List(bulletedListTemplate, true);
        bulletedList.addRow("None");
        return bulletedList;
    }

}
