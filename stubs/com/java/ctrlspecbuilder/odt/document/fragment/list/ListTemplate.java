/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment.list;

import com.java.ctrlspecbuilder.odt.document.fragment.Template;

/**
 * A list pattern of the template: the list style its lists use and the paragraph style of their
 * rows (null for none).
 */
public class ListTemplate extends Template {
    private final String listStyleName;
    private final String paragraphStyleName;

    public ListTemplate(String name, String listStyleName, String paragraphStyleName) {
        super(name);
        this.listStyleName = listStyleName;
        this.paragraphStyleName = paragraphStyleName;
    }

    public String getListStyleName() {
        return listStyleName;
    }

    public String getParagraphStyleName() {
        return paragraphStyleName;
    }
}
