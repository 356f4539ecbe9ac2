/*
 * Stand-in for the in-house ODT template library (com.java.ctrlspecbuilder.odt), which no package
 * registry serves. Only the members the spec renderer uses; the rendering is done here.
 */
package com.java.ctrlspecbuilder.odt.document.fragment.table;

import com.java.ctrlspecbuilder.odt.document.fragment.Template;
import org.dom4j.Element;

/**
 * A table pattern of the template: a table (table:table) whose columns and header rows are kept
 * and whose first body row gives the cell styles of the rows added.
 */
public class TableTemplate extends Template {
    private final Element table;

    public TableTemplate(String name, Element table) {
        super(name);
        this.table = table;
    }

    /**
     * @return the pattern table; callers copy it
     */
    public Element getTable() {
        return table;
    }
}
