/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the work is done here.
 */
package com.java.ctrlspecbuilder.odt.document;

import com.java.ctrlspecbuilder.odt.document.fragment.Section;
import org.dom4j.Element;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named sections (text:section) of the document body.
 */
public class Sections {
    private final org.dom4j.Document content;
    private final Map<String, Section> sections = new LinkedHashMap<String, Section>();

    Sections(org.dom4j.Document content) {
        this.content = content;
    }

    /**
     * @throws IllegalArgumentException when the template has no section of that name
     */
    public Section getSection(String name) {
        Section section = sections.get(name);
        if (section == null) {
            Element element = find(content.getRootElement(), name);
            if (element == null)
                throw new IllegalArgumentException("Section '" + name + "' not found in the template");
            section = new Section(name, element);
            sections.put(name, section);
        }
        return section;
    }

    private static Element find(Element element, String name) {
        if (Odf.TEXT.getURI().equals(element.getNamespaceURI()) && "section".equals(element.getName())
                && name.equals(element.attributeValue(Odf.text("name"))))
            return element;
        for (Element child : element.elements()) {
            Element found = find(child, name);
            if (found != null)
                return found;
        }
        return null;
    }

    void apply() {
        for (Section section : sections.values())
            section.apply();
    }
}
