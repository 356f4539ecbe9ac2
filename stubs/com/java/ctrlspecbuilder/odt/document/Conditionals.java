/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the work is done here.
 */
package com.java.ctrlspecbuilder.odt.document;

import com.java.ctrlspecbuilder.odt.document.fragment.conditional.Conditional;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditional sections of the document body: text:section elements with a text:condition.
 */
public class Conditionals {
    private static final String FORMULA_PREFIX = "ooow:";
    private final List<Conditional> conditionals = new ArrayList<Conditional>();

    Conditionals(org.dom4j.Document content) {
        collect(content.getRootElement());
    }

    private void collect(Element element) {
        if (Odf.TEXT.getURI().equals(element.getNamespaceURI()) && "section".equals(element.getName())) {
            String condition = element.attributeValue(Odf.text("condition"));
            if (condition != null) {
                condition = condition.trim();
                if (condition.startsWith(FORMULA_PREFIX))
                    condition = condition.substring(FORMULA_PREFIX.length());
                conditionals.add(new Conditional(condition, element));
            }
        }
        for (Element child : element.elements())
            collect(child);
    }

    public List<Conditional> getConditionals() {
        return conditionals;
    }
}
