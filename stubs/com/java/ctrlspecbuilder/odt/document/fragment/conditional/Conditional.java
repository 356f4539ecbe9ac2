/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment.conditional;

import com.java.ctrlspecbuilder.odt.document.Odf;
import org.dom4j.Element;

/**
 * A conditional section of the template: a text:section with a text:condition. The condition
 * (without an "ooow:" prefix) is the name the caller evaluates; apply(true) keeps the content and
 * drops the condition, apply(false) removes the section.
 */
public class Conditional {
    private final String name;
    private final Element element;

    public Conditional(String name, Element element) {
        this.name = name;
        this.element = element;
    }

    public String getName() {
        return name;
    }

    public void apply(boolean value) {
        if (value) {
            element.remove(element.attribute(Odf.text("condition")));
            if (element.attribute(Odf.text("display")) != null)
                element.remove(element.attribute(Odf.text("display")));
        } else {
            element.detach();
        }
    }
}
