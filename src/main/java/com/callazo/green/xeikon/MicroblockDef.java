package com.callazo.green.xeikon;

import org.jdom.Element;

/**
 * The definition of one legacy microblock, read from a MicroblockDef element of the
 * definition file.
 */
class MicroblockDef {
    final String name;

    /**
     * @throws NullPointerException if the element has no name attribute
     */
    MicroblockDef(Element definition) {
        // Surrounding whitespace is trimmed, unlike ObjectDef's name, which is kept as written.
        this.name = definition.getAttributeValue("name").trim();
    }

    public String toString() {
        return name;
    }
}
