/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the work is done here.
 */
package com.java.ctrlspecbuilder.odt.document;

import com.java.ctrlspecbuilder.odt.document.fragment.Placeholder;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The placeholder fields (text:placeholder) of the document body, headers and footers. A
 * placeholder's name is its text without the surrounding angle brackets.
 */
public class Placeholders {
    private final List<Placeholder> placeholders = new ArrayList<Placeholder>();

    Placeholders(org.dom4j.Document... xmls) {
        for (org.dom4j.Document xml : xmls) {
            if (xml != null)
                collect(xml.getRootElement());
        }
    }

    private void collect(Element element) {
        if (Odf.TEXT.getURI().equals(element.getNamespaceURI()) && "placeholder".equals(element.getName())) {
            String name = element.getStringValue().trim();
            if (name.startsWith("<") && name.endsWith(">"))
                name = name.substring(1, name.length() - 1).trim();
            placeholders.add(new Placeholder(name, element));
            return;
        }
        for (Element child : new ArrayList<Element>(element.elements()))
            collect(child);
    }

    /**
     * @return the first unused placeholder of that name, else the first of that name, else null
     */
    public Placeholder getPlaceHolder(String name) {
        Placeholder any = null;
        for (Placeholder placeholder : placeholders) {
            if (placeholder.getName().equals(name)) {
                if (!placeholder.isUsed())
                    return placeholder;
                if (any == null)
                    any = placeholder;
            }
        }
        return any;
    }

    public List<Placeholder> getPlaceholders() {
        return placeholders;
    }

    /**
     * Removes every placeholder nothing replaced.
     */
    public void cleanAllUnused() {
        for (Placeholder placeholder : placeholders)
            placeholder.remove();
    }

    void apply() {
        for (Placeholder placeholder : placeholders)
            placeholder.apply();
    }
}
