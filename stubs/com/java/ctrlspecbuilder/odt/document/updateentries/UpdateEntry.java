/*
 * Stand-in for the update entry of the in-house ODT template library (com.java.ctrlspecbuilder.odt),
 * which no package registry serves.
 */
package com.java.ctrlspecbuilder.odt.document.updateentries;

import org.dom4j.Document;

/**
 * One XML entry of the document being filled (e.g. content.xml), parsed, and written back when
 * the document is written out.
 */
public class UpdateEntry {
    private final String name;
    private final Document xml;

    public UpdateEntry(String name, Document xml) {
        this.name = name;
        this.xml = xml;
    }

    public String getName() {
        return name;
    }

    public Document getXml() {
        return xml;
    }
}
